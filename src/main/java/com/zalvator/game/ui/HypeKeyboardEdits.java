/*
 * Static helpers that edit an EditText the way a soft keyboard does. selection gives an ordered
 * range, and every position passes through boundary so the caret never splits a surrogate pair.
 * insert removes lone surrogates, runs the field's own filters plus one chosen from its input
 * type, and then replaces the selection. backspace and move step over whole characters. password
 * and multiline read the input type for callers that style the keyboard.
 */
package com.zalvator.game.ui;

import android.icu.text.BreakIterator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannedString;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Text/cursor operations shared by the keyboard and the EditText session bridge. */
public final class HypeKeyboardEdits {
    private HypeKeyboardEdits(){}

    /** Clamps a position into the text and moves it off the middle of a surrogate pair. */
    public static int boundary(CharSequence s, int position){
        int p = Math.max(0, Math.min(s.length(), position));
        // Example: in "a😀" (length 3, a high surrogate at 1 and a low one at 2), position 2
        // becomes 1.
        if (p > 0 && p < s.length() && Character.isHighSurrogate(s.charAt(p-1))
                && Character.isLowSurrogate(s.charAt(p))) p--;
        return p;
    }

    /**
     * A negative start is treated as the end of the text. The range comes back ordered, so start 5
     * and end 2 give [2, 5].
     */
    public static int[] selection(EditText t){
        Editable s = t.getText(); int a=t.getSelectionStart(), b=t.getSelectionEnd();
        if(a<0)a=s.length(); if(b<0)b=a;
        return new int[]{boundary(s,Math.min(a,b)), boundary(s,Math.max(a,b))};
    }

    public static boolean password(int input){
        int c=input&InputType.TYPE_MASK_CLASS,v=input&InputType.TYPE_MASK_VARIATION;
        // Covers text password, visible and web password, and numeric password variations; other
        // classes are never passwords.
        return (c==InputType.TYPE_CLASS_TEXT&&v==InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || (c==InputType.TYPE_CLASS_NUMBER&&v==InputType.TYPE_NUMBER_VARIATION_PASSWORD)
                || (c==InputType.TYPE_CLASS_TEXT&&(v==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || v==InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD));
    }

    public static boolean multiline(int input){
        return (input&InputType.TYPE_MASK_CLASS)==InputType.TYPE_CLASS_TEXT
                && (input&InputType.TYPE_TEXT_FLAG_MULTI_LINE)!=0;
    }

    /**
     * The field's filters are copied, not changed. The "hype_decimal" tag wins over the number
     * class and also allows a comma.
     */
    public static InputFilter[] filters(EditText t){
        ArrayList<InputFilter> filters=new ArrayList<>(Arrays.asList(t.getFilters()));
        int input=t.getInputType(),c=input&InputType.TYPE_MASK_CLASS;
        Object tag=t.getTag();
        if("hype_decimal".equals(tag))
            filters.add(DigitsKeyListener.getInstance("0123456789.,"));
        else if(c==InputType.TYPE_CLASS_NUMBER){
            filters.add(DigitsKeyListener.getInstance((input&InputType.TYPE_NUMBER_FLAG_SIGNED)!=0,
                    (input&InputType.TYPE_NUMBER_FLAG_DECIMAL)!=0));
        }else if(c==InputType.TYPE_CLASS_PHONE)
            filters.add(DigitsKeyListener.getInstance("0123456789+()- #*"));
        return filters.toArray(new InputFilter[0]);
    }

    /** Drops unpaired surrogates, runs the field's filters, then replaces the selection. */
    public static boolean insert(EditText t,String text){
        // Null or empty text returns false with nothing changed.
        if(text==null||text.isEmpty())return false;
        StringBuilder safe=new StringBuilder();
        for(int i=0;i<text.length();){
            int cp=text.codePointAt(i);i+=Character.charCount(cp);
            // codePointAt returns a lone surrogate as its own value, so lone halves are dropped
            // while valid pairs stay whole.
            if(cp>=Character.MIN_SURROGATE&&cp<=Character.MAX_SURROGATE)continue;
            safe.appendCodePoint(cp);
        }
        if(safe.length()==0)return false;
        Editable s=t.getText();int[]range=selection(t);CharSequence filtered=safe;
        for(InputFilter filter:filters(t)){
            // Each filter sees the previous filter's output, and a null result keeps the input
            // unchanged; the destination passed in is a copy of the text.
            CharSequence next=filter.filter(filtered,0,filtered.length(),
                    new SpannedString(s),range[0],range[1]);
            if(next!=null)filtered=next;
        }
        // If the filters reject everything, the field is left as it was.
        if(filtered.length()==0)return false;
        // The filters already ran above, so they are bypassed for the replace and restored after.
        InputFilter[]previous=s.getFilters();
        try{
            s.setFilters(new InputFilter[0]);
            s.replace(range[0],range[1],filtered);
        }finally{
            s.setFilters(previous);
        }
        // The caret lands just after the inserted text, clamped to the field length.
        t.setSelection(boundary(t.getText(),Math.min(t.length(),range[0]+filtered.length())));
        return true;
    }

    /**
     * With a selection, only the selection is deleted. Otherwise one grapheme before the caret is
     * deleted, so an emoji plus its modifier goes at once; if BreakIterator returns -1, one code
     * point is deleted.
     */
    public static void backspace(EditText t){
        Editable s=t.getText();int[]sel=selection(t);int a=sel[0];
        if(sel[0]==sel[1]){
            if(a==0)return;
            BreakIterator iterator=BreakIterator.getCharacterInstance(Locale.ROOT);
            iterator.setText(s.toString());int p=iterator.preceding(a);
            a=p<0?Character.offsetByCodePoints(s,a,-1):p;
        }
        s.delete(a,sel[1]);t.setSelection(Math.min(a,t.length()));
    }

    /**
     * Without extend, an existing selection collapses to the edge in the move direction. Otherwise
     * the end b moves one code point while the raw anchor a stays, which keeps the direction of a
     * backward selection.
     */
    public static void move(EditText t,boolean right,boolean extend){
        int[]sel=selection(t);Editable s=t.getText();int a=t.getSelectionStart(),b=t.getSelectionEnd();
        if(a<0)a=sel[0];if(b<0)b=sel[1];
        if(!extend&&sel[0]!=sel[1])b=right?sel[1]:sel[0];
        else if(right&&b<s.length())b=Character.offsetByCodePoints(s,b,1);
        else if(!right&&b>0)b=Character.offsetByCodePoints(s,b,-1);
        if(extend)t.setSelection(boundary(s,a),boundary(s,b));
        else t.setSelection(boundary(s,b));
    }
}
