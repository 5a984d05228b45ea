/*
 * A task-list block whose checked state can change after creation. writeTo and appendTo emit the
 * same Markdown prefix, "- [x] " or "- [ ] ", chosen from the state at the time of the call.
 * toString drops the leading dash.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class CheckboxItem extends Block {
    /**
     * This is read on every serialization, so toggling it changes the next prefix that is written.
     */
    private boolean checked;

    public CheckboxItem(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int getType() {
        return 3;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    void writeTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        if (isChecked()) {
            bufferedOutputStream.write("- [x] ".getBytes());
        } else {
            bufferedOutputStream.write("- [ ] ".getBytes());
        }
    }

    @Override
    void appendTo(StringBuilder sb) {
        if (isChecked()) {
            sb.append("- [x] ");
        } else {
            sb.append("- [ ] ");
        }
    }

    @Override
    public String toString() {
        return isChecked() ? "[x]" : "[ ]";
    }
}
