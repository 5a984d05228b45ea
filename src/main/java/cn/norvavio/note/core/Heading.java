/*
 * A heading block that stores a level and turns it into a run of '#' characters followed by a
 * space. writeTo, appendTo and toString each map the level separately, but all three give the same
 * prefix: level 3 gives "### ". The level is not checked on construction, and any value outside 1
 * to 6 is written as a level-one "# ".
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class Heading extends Block {
    /**
     * It is private and has no setter, so only the constructor sets it; subclasses such as
     * Heading3 fix it through super.
     */
    private int level;

    public Heading(int level) {
        this.level = level;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    void writeTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        int level = this.level;
        if (level == 1) {
            bufferedOutputStream.write("# ".getBytes());
        } else if (level == 2) {
            bufferedOutputStream.write("## ".getBytes());
        } else if (level == 3) {
            bufferedOutputStream.write("### ".getBytes());
        } else if (level == 4) {
            bufferedOutputStream.write("#### ".getBytes());
        } else if (level == 5) {
            bufferedOutputStream.write("##### ".getBytes());
        } else if (level == 6) {
            bufferedOutputStream.write("###### ".getBytes());
        } else {
            bufferedOutputStream.write("# ".getBytes());
        }
    }

    @Override
    void appendTo(StringBuilder sb) {
        int level = this.level;
        if (level == 1) {
            sb.append("# ");
        } else if (level == 2) {
            sb.append("## ");
        } else if (level == 3) {
            sb.append("### ");
        } else if (level == 4) {
            sb.append("#### ");
        } else if (level == 5) {
            sb.append("##### ");
        } else if (level == 6) {
            sb.append("###### ");
        } else {
            sb.append("# ");
        }
    }

    @Override
    public String toString() {
        int level = this.level;
        if (level == 1) {
            return "# ";
        }
        if (level == 2) {
            return "## ";
        }
        if (level == 3) {
            return "### ";
        }
        if (level == 4) {
            return "#### ";
        }
        if (level == 5) {
            return "##### ";
        }
        if (level == 6) {
            return "###### ";
        }
        return "# ";
    }
}
