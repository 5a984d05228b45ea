/*
 * One undo step: the selection and operation type captured when a transaction starts, a snapshot
 * list of paragraph copies and the time it was taken. Steps are equal when they list the very same
 * paragraph objects in order, which is how the manager detects an edit that changed nothing.
 */
package cn.norvavio.note.core;

import java.util.ArrayList;
import java.util.List;

public class UndoStep {
    /**
     * Selection bounds as line index and offset, restored by undo.
     */
    public int startIndex;
    public int startOffset;
    public int endIndex;
    public int endOffset;

    private UndoManager.OperationType type;
    private final List<Paragraph> paragraphs = new ArrayList<>();

    private long timestamp;

    // should be called before modify document
    public void takeSnapshot(List<Paragraph> paragraphs ) {
        System.out.println("start snapshot " );
        timestamp = System.currentTimeMillis();
        // Cloning also makes each live paragraph point at its copy and clears its detached flag.
        for(Paragraph p: paragraphs) {
            Paragraph np = (Paragraph)p.clone();
            this.paragraphs.add(np);
        }
    }

    public void takeLightSnapshot(List<Paragraph> paragraphs ) {
        System.out.println("start snapshot" );
        timestamp = System.currentTimeMillis();
        for(int i = 0; i < paragraphs.size(); i++) {
            Paragraph p = paragraphs.get(i);
            // A live paragraph unchanged since its last clone reuses that copy, so steps share
            // objects; changed or never cloned ones get a new clone.
            if(p.getOriginal() == null || p.isDetached()) {
                Paragraph np = (Paragraph)p.clone();
                this.paragraphs.add(np);
            } else {
                this.paragraphs.add(p.getOriginal());
            }
        }
    }

    public void captureSelection(Selection2 selection) {
        startIndex = selection.getCursor().line;
        startOffset = selection.getCursor().offset;
        endIndex = selection.getEnd().line;
        endOffset = selection.getEnd().offset;
    }

    public UndoManager.OperationType getType() {
        return type;
    }

    public void setType(UndoManager.OperationType t) {
        type = t;
    }

    public List<Paragraph> getParagraphs() {
        return paragraphs;
    }

    public Paragraph getParagraph(int i) {
        return paragraphs.get(i);
    }

    public int getParagraphCount() {
        return paragraphs.size();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Entries are compared by identity; type, timestamp and selection are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || o.getClass() != this.getClass()) return false;


        UndoStep step = (UndoStep) o;
        if (step.getParagraphCount() != this.getParagraphCount())
            return false;
        for (int i = 0; i < this.getParagraphCount(); i++) {
            if (step.getParagraph(i) != this.getParagraph(i))
                return false;
        }
        return true;
    }
}
