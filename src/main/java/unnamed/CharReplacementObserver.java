package unnamed;

import hu.selronia.mibandage.MiBandageApp;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds the replacement list from a JSON array of {"f": from, "r": to} objects.
 */
public final class CharReplacementObserver implements Observer
{
      public final CharReplacementFragment fragment;

      public CharReplacementObserver (CharReplacementFragment fragment1)
      {
            fragment = fragment1;
      }

      @Override
      public final void onChanged (Object o)
      {
            CharReplacementFragment f = fragment;
            String value = (String) o;
            Objects.requireNonNull (f);

            // A null or empty value leaves the current list as it is.
            if (value == null || value.isEmpty ()) return;

               f.replacementAdapter.startUpdate ();
               // The list is cleared before parsing. On a JSONException, entries added before the
               // bad one stay and the rest are dropped.
               f.replacementAdapter.clearReplacements ();
               try {
                     JSONArray rules = new JSONArray (value);
                     for (int i = 0; i < rules.length (); i++) {
                           JSONObject rule = rules.getJSONObject (i);
                           String from = rule.optString ("f", null);
                           String to = rule.optString ("r", null);
                           // An entry without "f" or "r" is skipped.
                           if (from != null && to != null) {
                                 CharReplacementFragment.Replacement replacement
                                         = new CharReplacementFragment.Replacement (from, to);
                                 f.replacementAdapter.addReplacements (
                                         new CharReplacementFragment.Replacement[] {
                                                 replacement
                                         }, false);
                           }
                     }
               } catch (JSONException e) {
                     MiBandageApp.e ("MiBandSettingTextFragment.onLoadCharReplacement() ", e);
               }
               finally
               {
                     // endUpdate runs in finally, so it always pairs with startUpdate, even when
                     // parsing fails.
                     f.replacementAdapter.endUpdate ();
               }
      }
}
