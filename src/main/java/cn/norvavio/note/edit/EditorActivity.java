/*
 * Opens a fixed test file on external storage and shows it in a plain KInputView as the activity's
 * whole content.
 */
package cn.norvavio.note.edit;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import cn.norvavio.note.core.NoteCore;

public class EditorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KEditorView editor = new KInputView(this);
        NoteCore note = NoteCore.open(Environment.getExternalStorageDirectory().toString() + "/notetest.txt");
        // The note is attached before the view becomes the content.
        editor.setup(note);
        setContentView(editor);
    }
}
