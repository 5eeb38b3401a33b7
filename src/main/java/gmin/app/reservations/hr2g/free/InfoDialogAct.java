/*
 * Shows a fixed information text in a dialog-themed screen; its close button finishes with
 * RESULT_CANCELED.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cache.ResourceHelper;

public class InfoDialogAct extends Activity {
    Activity activity=this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme and the no-title feature are both applied before setContentView, which
        // requestWindowFeature requires.
        ResourceHelper.applyDialogTheme(activity);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_info_dialog);
        TextView txt=(TextView)this.findViewById(R.id.txttext);
        txt.setText(this.getString(R.string.information_dialog_text));
        View btn=this.findViewById(R.id.btnclose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
