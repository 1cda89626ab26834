/*
 * Binds a keyboard editor to an optional target field. Text is mirrored both ways through text
 * watchers and selection through explicit calls. The changing flag makes the watcher that fires
 * from this class's own writes return early. Without a target, the editor just edits the initial
 * string. finish detaches both watchers, reports the value to the host (accepted only when accept
 * is set and the owner is still usable), and clears the editor; host.changed runs after each
 * synced text change.
 */
package com.zalvator.game.ui;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/** One editable binding with two mirrors: the written value and its selection. */
final class HypeKeyboardSession {
    interface Host { void changed(); void ended(boolean accepted,String value); }
    final EditText editor,target;
    final View owner;
    final Host host;
    /**
     * Captured once, so an owner that was never attached does not make the session unusable.
     */
    final boolean hadAttachedOwner;
    /**
     * closed is set only by finish and stops all syncing; changing is true while this class writes
     * to either field.
     */
    boolean closed,changing;

    HypeKeyboardSession(EditText editor,EditText target,View owner,String initial,Host host) {
        this.editor=editor;this.target=target;this.owner=owner;this.host=host;
        hadAttachedOwner=owner!=null&&owner.isAttachedToWindow();
        if(target!=null){editor.setInputType(target.getInputType());
            editor.setImeOptions(target.getImeOptions());
            editor.setTransformationMethod(target.getTransformationMethod());
            // Load the text unfiltered, then apply the target's filters.
            editor.setFilters(new InputFilter[0]);
            editor.setText(target.getText());
            editor.setFilters(target.getFilters());copySelection(target,editor);
        }else{editor.setText(initial==null?"":initial);editor.setSelection(editor.length());}
        editor.addTextChangedListener(editorWatcher);
        if(target!=null)target.addTextChangedListener(ownerWatcher);
    }

    private static void copySelection(EditText from,EditText to) {
        int a=from.getSelectionStart(),b=from.getSelectionEnd();
        if(a<0)a=to.length();if(b<0)b=a;
        to.setSelection(HypeKeyboardEdits.boundary(to.getText(),Math.min(a,to.length())),
                HypeKeyboardEdits.boundary(to.getText(),Math.min(b,to.length())));
    }

    /**
     * Replaces the whole text with filters off, so mirrored text is never filtered a second time;
     * the old filters come back even if replace throws.
     */
    private static void mirror(EditText widget,CharSequence value) {
        Editable text=widget.getText();InputFilter[]old=text.getFilters();
        try{text.setFilters(new InputFilter[0]);text.replace(0,text.length(),value);}
        finally{text.setFilters(old);}
    }

    /**
     * Usable when not closed and there is no owner, the owner was not attached at start, or the
     * owner is attached, shown and enabled.
     */
    boolean usable() {
        return !closed&&(owner==null||!hadAttachedOwner||owner.isAttachedToWindow()
                &&owner.isShown()&&owner.isEnabled());
    }

    private final TextWatcher editorWatcher=new TextWatcher(){
        public void beforeTextChanged(CharSequence s,int a,int b,int c){}
        public void onTextChanged(CharSequence s,int a,int b,int c){}
        public void afterTextChanged(Editable s){editorChanged();}
    };

    void editorChanged() {
        if(changing||closed)return;changing=true;
        try{if(target!=null){String value=editor.getText().toString();
            if(!value.contentEquals(target.getText()))mirror(target,value);
            // If the target ends up holding different text after mirroring, the editor is reset to
            // it and its caret is clamped to the new length.
            if(!target.getText().toString().contentEquals(editor.getText())){
                int selection=editor.getSelectionEnd();mirror(editor,target.getText());
                editor.setSelection(Math.min(Math.max(selection,0),editor.length()));}
            copySelection(editor,target);}
        }finally{changing=false;}
        host.changed();
    }

    private final TextWatcher ownerWatcher=new TextWatcher(){
        public void beforeTextChanged(CharSequence s,int a,int b,int c){}
        public void onTextChanged(CharSequence s,int a,int b,int c){}
        public void afterTextChanged(Editable s){ownerChanged();}
    };

    void ownerChanged() {
        if(changing||closed||target==null)return;changing=true;
        // Also reapplies the target's current filters to the editor before copying the selection.
        try{mirror(editor,target.getText());editor.setFilters(target.getFilters());copySelection(target,editor);}
        finally{changing=false;}
        host.changed();
    }

    void editorSelectionChanged() {
        if(changing||closed||target==null)return;changing=true;try{copySelection(editor,target);}finally{changing=false;}
    }

    void ownerSelectionChanged() {
        if(changing||closed||target==null)return;changing=true;try{copySelection(target,editor);}finally{changing=false;}
    }

    void finish(boolean accept) {
        if(closed)return;
        // The value is read before closing. The editor is cleared only after its watcher is
        // removed, so the clear is not mirrored to the target.
        boolean success=accept&&usable();String value=editor.getText().toString();closed=true;
        editor.removeTextChangedListener(editorWatcher);
        if(target!=null)target.removeTextChangedListener(ownerWatcher);
        host.ended(success,value);editor.setText("");
    }
}
