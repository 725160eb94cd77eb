/*
 * Shows a layout with a name field, prefilled with the default name, and a group of type buttons.
 * OK writes the reply into the Message and sends it to its target. Cancel only closes the dialog,
 * so the Message is never sent.
 */
package editor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.app.studio.voicerecord.R;

/**
 * Asks for the name and the type of a sound being saved. The reply goes back in the Message:
 * the name in obj, the type in arg1 (music 0, alarm 1, notification 2, ringtone 3).
 */
public class SaveNameDialog extends Dialog {
    private final String defaultName;
    private final Message response;
    private EditText nameText;
    private RadioGroup typeGroup;

    public SaveNameDialog(Activity activity, String defaultName, Message response) {
        super(activity);
        this.defaultName = defaultName;
        this.response = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_save_name);
        setTitle(R.string.save_as_title);
        nameText = findViewById(R.id.save_name);
        nameText.setText(defaultName);
        typeGroup = findViewById(R.id.save_type);
        // Both fields are set before sendToTarget, so the receiver reads the name and the type
        // from the same Message.
        findViewById(R.id.save_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                response.obj = nameText.getText().toString();
                response.arg1 = typeOf(typeGroup.getCheckedRadioButtonId());
                response.sendToTarget();
                dismiss();
            }
        });
        findViewById(R.id.save_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Any id other than the music, alarm and notification buttons maps to 3, including -1, which
     * getCheckedRadioButtonId returns when no button is checked.
     */
    private static int typeOf(int buttonId) {
        if (buttonId == R.id.type_music) {
            return 0;
        } else if (buttonId == R.id.type_alarm) {
            return 1;
        } else if (buttonId == R.id.type_notification) {
            return 2;
        }
        return 3;
    }
}
