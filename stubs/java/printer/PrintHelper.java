// Stand-in for the ITOS IC-600S printer helper (a device): each line it is given goes to the
// Android log, tag "IC600Printer", as the device prints it at once.
package printer;

import android.content.Context;
import android.util.Log;

public class PrintHelper {
    private static final String TAG = "IC600Printer";

    public enum PrintType { Left }

    public void Open(Context context) {
    }

    public void SetGrayLevel(byte level) {
        Log.i(TAG, "gray " + level);
    }

    public void PrintStringEx(String text, int fontSize, boolean italic, boolean bold, PrintType align) {
        Log.i(TAG, bold ? "<b>" + text + "</b>" : text);
    }

    public void PrintLineEnd() {
        Log.i(TAG, "feed");
    }
}
