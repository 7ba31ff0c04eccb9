/*
 * Stand-in for an interstitial ad service, which can't be had here: it loads nothing and shows a
 * plain placeholder that the user closes.
 */
package ads;

import android.app.AlertDialog;
import android.content.Context;

public class InterstitialAd extends AlertDialog {
    public InterstitialAd(Context context) {
        super(context);
        setTitle("Ad");
        setMessage("Ad placeholder");
        setButton(BUTTON_POSITIVE, "Close", (dialog, which) -> dialog.dismiss());
    }
}
