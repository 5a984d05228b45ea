/*
 * Records undo steps as snapshots of the note's paragraph list: beginTransaction captures the
 * selection and a snapshot before an edit and endTransaction pushes the step, so each edit must
 * sit between one begin and one end, never nested. checkOperation first reclassifies the operation
 * from the cursor state, and shouldRecordNewStep decides by type and time whether it starts a step
 * or merges into the previous one. undo pops the top step and rebuilds the line list from it; the
 * stack keeps at most 20 steps, and pictures in dropped steps have their images deleted through
 * the note.
 */
package cn.norvavio.note.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class UndoManager {
    /**
     * Step being built in the open transaction; null when this edit is not recorded.
     */
    private UndoStep current = null;
    private Stack<UndoStep> undoStack;
    private NoteCore note;
    private boolean recordable = false;
    private boolean inTransaction = false;
    /**
     * Set by a CURSOR transaction; forces the next recorded edit into a new step.
     */
    private boolean cursorMoved = false;
    /**
     * Undos since the last report; sent to the listener and reset by notifyUndoCount.
     */
    private int undoCount = 0;
    private UndoListener listener;

    public enum OperationType {
        BACKSPACE, // 向左删除
        MODIFY,
        PASTE,
        CUT,
        PIC,        // 图片
        CURSOR,     // 光标移动
        MODIFY_STYLE,   // 所选内容变换样式
        CHECK_BOX,  // 点击了checkbox
        INSERT_PARAGRAPH, // 插入一个段落
        DELETE_RANGE,
        DELETE_STYLE // 删除一个样式，但没有删除文本
    }

    private long timestamp = 0;

    public UndoManager(NoteCore n) {
        note = n;
        undoStack = new Stack<>();
        undoCount = 0;
    }

    /**
     * Throws if a transaction is already open. The selection is captured before any change so undo
     * can restore it. The first step takes a full deep snapshot, later ones a light snapshot that
     * reuses unchanged copies. When no new step is taken, current is dropped and the edit folds
     * into the previous step, whose snapshot predates both.
     */
    public void beginTransaction(OperationType t) {
        if(inTransaction) {
            throw new RuntimeException("there are maybe nesting transactions");
        }

        inTransaction = true;
        recordable = false;

        current = new UndoStep();
        current.captureSelection(note.getCursor());
        current.setType(t);

        if(checkOperation()) {
            // Undos done since the last real edit are reported as that edit begins.
            notifyUndoCount();
            if (undoStack.isEmpty()) {
                recordable = true;
                if (recordable) {
                    cursorMoved = false;
                    current.takeSnapshot(note.getLines());
                } else {
                    current = null;
                }
            } else {
                recordable = shouldRecordNewStep();
                if (recordable) {
                    cursorMoved = false;
                    current.takeLightSnapshot(note.getLines());
                } else {
                    current = null;
                }
            }
        } else {
            current = null;
        }
    }

    public void endTransaction() {
        if(!inTransaction) {
            throw new RuntimeException("use beginTransaction at first");
        }

        if(recordable && current != null) {
            undoStack.push(current);
        }
        current = null;
        // Runs after the push so an unchanged step, holding the same paragraph objects as the one
        // below, is popped again.
        trimStack();
        inTransaction = false;
    }

    // 对于不是光标移动的操作type，根据段落的类型更改取消操作的类型
    public boolean checkOperation(){
        // 判断操作为cursor的情况
        if(current.getType() == OperationType.CURSOR) {
            // A cursor move is not recorded but makes the next edit start a new step.
            cursorMoved = true;
            return false;
        }

        if(current.getType() == OperationType.BACKSPACE) {
            int startPrgId = note.getCursor().getCursor().line;
            Paragraph startPrg = note.getLines().get(startPrgId);
            int styleType = startPrg.getProperty().getStyleType();

            // 首段行首的backspace不会导致内容的删除
            if(note.getCursor().isCollapsed() && note.getCursor().getCursor().getParagraphIndex() == 0
                    && note.getCursor().getCursor().getOffset() == 0) {
                // Returning false leaves current null, so no step is recorded.
                if(styleType != 3 && styleType != 4 && styleType != 5)
                    return false;
            }

            // 带样式段落的行首backspace只删除样式
            if(note.getCursor().isCollapsed() && note.getCursor().getCursor().getOffset() == 0 &&
                    (styleType == 3 || styleType == 4 || styleType == 5)) {
                current.setType(OperationType.DELETE_STYLE);
            }
        }
        // Runs for any backspace not already turned into DELETE_STYLE: a non-empty selection
        // becomes DELETE_RANGE, and a collapsed caret away from the block start inside a picture
        // paragraph becomes PIC.
        if(current.getType() == OperationType.BACKSPACE){
            if(!note.getCursor().isCollapsed()) {
                current.setType(OperationType.DELETE_RANGE);
            }

            if(note.getCursor().isCollapsed() && !note.getCursor().isAtBlockStart()) {
                int curPrgId =  note.getCursor().getCursor().line;
                Paragraph curPrg = note.getLines().get(curPrgId);
                if(curPrg.getContent().getKind() == 1) {
                    current.setType((OperationType.PIC));
                }
            }
        }
        if(current.getType() == OperationType.INSERT_PARAGRAPH){
            int curPrgId = note.getCursor().getCursor().line;
            Paragraph curPrg = note.getLines().get(curPrgId);

            int styleType = curPrg.getProperty().getStyleType();
            // Inserting a paragraph from a checkbox, ordered or bullet paragraph is recorded as a
            // style change, which always starts a new step.
            if(styleType == 5 || styleType == 4 || styleType == 3) {
                current.setType(OperationType.MODIFY_STYLE);
            }
        }

        return true;
    }

    /**
     * If the top two steps are equal, meaning the same paragraph objects and so no change between
     * them, the top is dropped. Then the oldest steps are removed until 20 remain, e.g. 21 steps
     * lose the bottom one, and each picture in a removed step has its image deleted.
     */
    private void trimStack() {
        if(undoStack.size() < 2) {
            return;
        }
        if(undoStack.get(undoStack.size() - 1).equals(undoStack.get(
                undoStack.size() - 2))) {
            undoStack.pop();
        }
        while(undoStack.size() > 20) {
            UndoStep step = undoStack.remove(0);
            List<Paragraph> lines = step.getParagraphs();
            for(Paragraph paragraph : lines) {
                if(paragraph.getContent().getKind() == 1){
                    note.deleteImage(paragraph.getContent().getPicture().getUrl());
                }
            }
        }
    }

    /**
     * Compares against the top step: after a cursor move always new; MODIFY within 10 s of a
     * MODIFY_STYLE merges; DELETE_STYLE within 5 s of a BACKSPACE merges and relabels the top
     * step. Cut, paste, checkbox, style, picture, range deletes and other style deletes always
     * start a step, as does a change of type. Repeats of the same type merge, except MODIFY after
     * 10 s and BACKSPACE after 5 s.
     */
    private boolean shouldRecordNewStep() {
        boolean ifNewStep;
        long tmp = System.currentTimeMillis();

        if(cursorMoved) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.MODIFY // 样式修改后10秒内的输入不创建新的undo
                && undoStack.peek().getType() == OperationType.MODIFY_STYLE
                && tmp - undoStack.peek().getTimestamp() < 10000) {
            ifNewStep = false;
        } else if(current.getType() == OperationType.DELETE_STYLE
                && undoStack.peek().getType() == OperationType.BACKSPACE
                && tmp - undoStack.peek().getTimestamp() < 5000) {
            ifNewStep = false;
            undoStack.peek().setType(OperationType.DELETE_STYLE);
        } else if(current.getType() == OperationType.CUT) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.PASTE) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.CHECK_BOX) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.MODIFY_STYLE) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.PIC) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.DELETE_RANGE) {
            ifNewStep = true;
        } else if(current.getType() == OperationType.DELETE_STYLE) {
            ifNewStep = true;
        } else if (current.getType() != undoStack.peek().getType()) {
            ifNewStep = true;
        } else {
            System.out.println("Time gap :" + (tmp - undoStack.peek().getTimestamp()));
            // The gap is measured from the top step's snapshot, not the last keystroke, so typing
            // at 0, 4 and 12 s merges the second edit but starts a new step at the third.
            if (current.getType() == OperationType.MODIFY
                    && undoStack.peek().getType() == OperationType.MODIFY
                    && tmp - undoStack.peek().getTimestamp() >= 10000) {
                ifNewStep = true;
            } else if (current.getType() == OperationType.BACKSPACE
                    && undoStack.peek().getType() == OperationType.BACKSPACE
                    && tmp - undoStack.peek().getTimestamp() >= 5000) {
                ifNewStep = true;
            } else {
                ifNewStep = false;
            }
        }

        return ifNewStep;
    }

    public boolean hasUndo() {
        // 最后一个undoStep未入栈
        return !undoStack.isEmpty() || current != null;
    }

    /**
     * Only steps on the stack are searched, not the live lines or an open step; true when no
     * snapshot picture uses that URL.
     */
    public boolean isPictureUnreferenced(String name) {
        for(UndoStep step : undoStack) {
            List<Paragraph> lines = step.getParagraphs();
            for(Paragraph paragraph : lines) {
                ParagraphContent content = paragraph.content;
                if(content.getKind() == 1 &&
                        name.equals(content.getPicture().getUrl())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Each snapshot entry is matched to the live paragraph cloned into it and unchanged since (not
     * detached); failing that, a fresh copy is made with cloneDetached. Renumbering runs while the
     * old list is still in place, and then the list is replaced wholesale and the saved selection
     * restored.
     */
    public void undo() {
        if(!hasUndo()) {
            return;
        }

        undoCount++;
        note.setPending(true);
        UndoStep last = undoStack.pop();

        List<Paragraph> newLineList = new ArrayList<>();
        List<Paragraph> lines = note.getLines();
        for (int i = 0; i < last.getParagraphCount(); i++) {
            Paragraph ori = null;
            for (int j = 0; j < lines.size(); j++) {
                if (lines.get(j).getOriginal() == last.getParagraph(i)
                        && !lines.get(j).isDetached()) {
                    ori = lines.get(j);
                    break;
                }
            }
            if (ori == null) {
                ori = last.getParagraph(i).cloneDetached();
            }
            // Marking it detached makes the next light snapshot clone it again instead of reusing
            // this step's entry.
            ori.setData(null);

            // 重新计算列表序号
            ori.updateNumbering();
            newLineList.add(ori);
        }

        note.getLines().clear();
        note.getLines().addAll(newLineList);
        note.getCursor().setSelection(last.startIndex, last.startOffset, last.endIndex, last.endOffset);
        note.notifyProgress(2);
    }

    // 调用clear相当于把整个undoStack释放掉
    public void clear() {
        discardStack();
        notifyUndoCount();
    }

    /**
     * Empties the stack, deleting the image of every picture in each step.
     */
    private void discardStack() {
        while (!undoStack.isEmpty()) {
            UndoStep last = undoStack.pop();
            List<Paragraph> paragraphList = last.getParagraphs();
            for(Paragraph paragraph : paragraphList) {
                if(paragraph.getContent().getKind() == 1) {
                    note.deleteImage(paragraph.getContent().getPicture().getUrl());
                }
            }
        }
    }

    public interface UndoListener {
        void onUndoCount(int count);
    }

    public void setListener(UndoListener listener) {
        this.listener = listener;
    }
    /**
     * Reports only a nonzero count to a set listener, but always resets it.
     */
    private void notifyUndoCount() {
        if (undoCount != 0 && listener != null) {
            listener.onUndoCount(undoCount);
        }
        undoCount = 0;
    }
}
