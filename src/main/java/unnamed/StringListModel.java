/*
 * Plain data holder pairing a title with a list of string values.
 */
package unnamed;

import java.util.List;

public class StringListModel {

    public String title;
    public List<String> values;

}
