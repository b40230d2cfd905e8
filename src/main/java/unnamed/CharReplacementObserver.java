/*
 * Rebuilds a fragment's list of character replacements whenever an observed string changes. The
 * string is parsed as a JSON array of objects whose "f" and "r" fields become a Replacement added
 * to the fragment's adapter, all inside one batched update.
 */
package unnamed;

import androidx.lifecycle.Observer;

import hu.selronia.mibandage.MiBandageApp;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

            // A null or empty value returns before the adapter is touched, so the current list
            // stays as it is rather than being cleared.
            if (value == null || value.isEmpty ()) return;

               f.replacementAdapter.beginBatchedUpdates ();
               // Clearing first makes the adapter hold exactly the parsed rules, not the old ones
               // plus the new.
               f.replacementAdapter.clear ();
               try {
                     JSONArray rules = new JSONArray (value);
                     for (int i = 0; i < rules.length (); i++) {
                           JSONObject rule = rules.getJSONObject (i);
                           // optString with a null fallback yields null for a missing key, which
                           // the check below uses to skip incomplete entries.
                           String from = rule.optString ("f", null);
                           String to = rule.optString ("r", null);
                           if (from != null && to != null) {
                                 CharReplacementFragment.Replacement replacement
                                         = new CharReplacementFragment.Replacement (from, to);
                                 f.replacementAdapter.addAll (
                                         new CharReplacementFragment.Replacement[] {
                                                 replacement
                                         }, false);
                           }
                     }
               } catch (JSONException e) {
                     MiBandageApp.logError ("MiBandSettingTextFragment.onLoadCharReplacement() ", e);
               }
               finally
               {
                     // endBatchedUpdates runs in finally, so it always pairs with beginBatchedUpdates, even when
                     // parsing fails.
                     f.replacementAdapter.endBatchedUpdates ();
               }
      }
}
