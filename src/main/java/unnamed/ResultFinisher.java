/*
 * Billing callback that finishes MainActivity2 only when the response priority is 0; any other
 * priority leaves it open.
 */
package unnamed;

public class ResultFinisher implements BillingCallback {

    public final MainActivity2 activity;

    public ResultFinisher(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Config response) {
        if (response.priority == 0) {
            activity.finish();
        }
    }
}
