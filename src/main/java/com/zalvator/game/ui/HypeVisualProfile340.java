/*
 * Looks up a fixed table of integer settings for a level, keyed by each row's first value plus
 * 1000, in table order, as a read-only map.
 */
package com.zalvator.game.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HypeVisualProfile340 {
    private static final int[][] ROWS = {
            {16,0,0,0},{17,1,1,1},{21,0,1,1},{22,0,0,1},{23,1,1,1},{24,1,1,1},{25,45,60,90},{26,0,1,1},
            {27,500,1000,1500},{28,0,1,1},{29,0,0,0},{30,0,0,1},{32,0,0,0},{33,0,0,0},{34,0,0,0},
            {35,0,0,0},{36,0,0,0},{37,0,0,0},{38,0,0,0},{39,0,0,0},{40,0,0,0},{41,0,0,0},
            {42,0,1,1},{44,0,0,0},{51,0,0,0}};
    private HypeVisualProfile340() {}
    public static Map<Integer,Integer> settings(int level){
        // Levels are clamped to 0..2 and shifted past the id column, so level 1 reads column 2 and
        // level 7 reads column 3.
        int column=Math.max(0,Math.min(2,level))+1;
        Map<Integer,Integer> values=new LinkedHashMap<>();
        for(int[] row:ROWS) values.put(row[0]+1000,row[column]);
        return Collections.unmodifiableMap(values);
    }
}
