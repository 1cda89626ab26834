/*
 * Pixel math on ARGB int arrays for the body overlay; each function returns a new array and leaves
 * its inputs alone. apply shifts each pixel in Lab space by (channel − 128)/2 times overlay alpha,
 * with overlay red, green and blue driving L, a and b: red 200 at alpha 255 adds 36 to L, and at
 * alpha 128 about 18. tint sends each channel through a gain table, so gain 1.2 turns 100 into 120
 * and 250 into 255. packet writes a 24-byte little-endian header (magic, 1, 24, side, side, byte
 * count), then R, G, B, A per pixel, so side 2 gives 40 bytes.
 */
package com.zalvator.game.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class HypeRostoBodyCore488{
 private HypeRostoBodyCore488(){}
 /** Soma a camada em Lab: cada canal desloca (c-128)/2, pesado pela alfa da camada; a alfa da fonte fica. */
 static int[] apply(int[]px,int[]ov){if(px==null||ov==null||px.length!=ov.length)throw new IllegalArgumentException("rosto body: tamanho");int[]out=px.clone();double[]lab=new double[3],rgb=new double[3];for(int i=0;i<out.length;i++){int o=ov[i],f=o>>>24;if(f==0)continue;int c=px[i];HypeRostoTone488.rgbToLab(c>>>16&255,c>>>8&255,c&255,lab,0);double k=f/255d;lab[0]+=((o>>>16&255)-128d)/2d*k;lab[1]+=((o>>>8&255)-128d)/2d*k;lab[2]+=((o&255)-128d)/2d*k;HypeRostoTone488.labToRgb(lab[0],lab[1],lab[2],rgb,0);out[i]=(c&0xff000000)|rint8(rgb[0])<<16|rint8(rgb[1])<<8|rint8(rgb[2]);}return out;}
 /**
  * True when no overlay pixel has alpha, including for an empty array.
  */
 static boolean empty(int[]ov){for(int o:ov)if(o>>>24!=0)return false;return true;}
 /**
  * Needs at least three whitespace-separated numbers and ignores any extra. Each must lie in
  * 0.6–1.6, and the negated tests also reject NaN. An exact 1 1 1 gives null, and any null makes
  * tint return a plain copy.
  */
 static float[]parseTint(byte[]b){if(b==null)return null;String[]p=new String(b,StandardCharsets.US_ASCII).trim().split("\\s+");if(p.length<3)return null;float[]t=new float[3];try{for(int i=0;i<3;i++)t[i]=Float.parseFloat(p[i]);}catch(NumberFormatException e){return null;}for(float v:t)if(!(v>=0.6f)||!(v<=1.6f))return null;if(t[0]==1&&t[1]==1&&t[2]==1)return null;return t;}
 /** Ganho por canal via LUT de 256 entradas. */
 static int[] tint(int[]px,float[]t){if(t==null)return px.clone();int[][]l=new int[3][256];for(int c=0;c<3;c++)for(int v=0;v<256;v++){float x=v*t[c]+.5f;l[c][v]=x>255?255:(int)x;}int[]out=new int[px.length];for(int i=0;i<out.length;i++){int c=px[i];out[i]=(c&0xff000000)|l[0][c>>>16&255]<<16|l[1][c>>>8&255]<<8|l[2][c&255];}return out;}
 /** Copia a fonte, opaca, só onde a máscara tem alfa. */
 static int[] spots(int[]px,int[]mk){int[]out=new int[px.length];for(int i=0;i<out.length;i++)if(mk[i]>>>24!=0)out[i]=px[i]|0xff000000;return out;}
 /** Pacote HINK0001: cabeçalho de 24 bytes e pixels em RGBA. */
 static byte[] packet(int[]px,int side){if(px==null||px.length!=side*side)throw new IllegalArgumentException("rosto body: pacote");ByteBuffer b=ByteBuffer.allocate(24+px.length*4).order(ByteOrder.LITTLE_ENDIAN);b.put("HINK0001".getBytes(StandardCharsets.US_ASCII));b.putShort((short)1).putShort((short)24);b.putInt(side).putInt(side).putInt(px.length*4);for(int c:px)b.put((byte)(c>>>16)).put((byte)(c>>>8)).put((byte)c).put((byte)(c>>>24));return b.array();}
 /**
  * Rounds half to even and clamps to 0–255, absorbing overshoot from the Lab round trip.
  */
 private static int rint8(double v){v=Math.rint(v);return v<0?0:v>255?255:(int)v;}
}
