/*
 * Applies a vitiligo overlay to body skin textures, reading overlay PNGs from assets through a
 * manifest that must match a fixed SHA-256 and schema. init must supply the AssetManager before
 * any load. The manifest is parsed once and kept; decoded layers sit in an access-ordered cache of
 * six; finished textures sit in a memo of eight keyed by sex, part, tone and source hash. layer
 * checks each overlay against its manifest hash and square size before use, and
 * HypeRostoBodyCore488 does the blending. Empty layers leave a texture unchanged.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HypeRostoBody488{
 static final String DIR="hype_rostos/body/",MANIFEST_SHA="ee0ca0be4451f3b3e4eeb519e391db1858876ba6230c93f27d866fdf59adfba2";
 /**
  * 2<<20 is 2,097,152 bytes, and read rejects anything longer.
  */
 private static final String TAG="HypeRostoBody488";private static final int MAX_ASSET=2<<20;
 /**
  * manifest is only read and written inside the synchronized manifest() method.
  */
 private static volatile AssetManager assets;private static Manifest manifest;
 /**
  * Access order plus removeEldestEntry keeps the six most recently used layers. The map is not
  * synchronized itself, so it is only touched inside synchronized methods.
  */
 private static final Map<String,int[]>LAYERS=new LinkedHashMap<String,int[]>(8,.75f,true){protected boolean removeEldestEntry(Map.Entry<String,int[]>e){return size()>6;}};
 /**
  * Synchronized because applyPng reads and writes it outside the class monitor; it holds at most
  * eight results.
  */
 private static final Map<String,byte[]>MEMO=Collections.synchronizedMap(new LinkedHashMap<String,byte[]>(8,.75f,true){protected boolean removeEldestEntry(Map.Entry<String,byte[]>e){return size()>8;}});
 private HypeRostoBody488(){}
 /**
  * Only the first call with a non-null context takes effect.
  */
 static void init(Context c){if(c!=null&&assets==null)assets=c.getApplicationContext().getAssets();}
 /** Tom que precisa da camada: só vitiligo. Os demais retornam 0. */
 static int vitTone(HypeRostoTone488.Sel s){return s!=null&&HypeRostoTone488.vitiligo(s.tone)?s.tone:0;}
 /**
  * tones maps a tone number to the name used in overlay file names
  * (vit-<name>-av_<sex>_<part>.png). sides maps av_<sex>_<part> to the expected square side, sha
  * maps each overlay file to its hash, and empty lists overlay files that have no layer.
  */
 private static final class Manifest{final Map<Integer,String>tones=new HashMap<>();final Map<String,Integer>sides=new HashMap<>();final Map<String,String>sha=new HashMap<>();final Set<String>empty=new HashSet<>();}
 /**
  * A failed load is not cached, so the next call reads and checks again. JSON errors and runtime
  * errors, such as a non-numeric tone key, come back as IOException.
  */
 private static synchronized Manifest manifest()throws IOException{if(manifest!=null)return manifest;byte[]b=read(DIR+"manifest.json");if(!MANIFEST_SHA.equals(HypeLegacyFace481.sha256(b)))throw new IOException("Rosto pronto (corpo): manifesto alterado");try{JSONObject j=new JSONObject(new String(b,StandardCharsets.UTF_8));if(!"hype-rostos-body-vit-1".equals(j.getString("schema")))throw new IOException("Rosto pronto (corpo): manifesto de outra versao");Manifest m=new Manifest();JSONObject t=j.getJSONObject("tones");for(Iterator<String>it=t.keys();it.hasNext();){String k=it.next();m.tones.put(Integer.parseInt(k),t.getString(k));}JSONObject tex=j.getJSONObject("textures");for(Iterator<String>it=tex.keys();it.hasNext();){String k=it.next();m.sides.put(k,tex.getInt(k));}JSONObject s=j.getJSONObject("sha256");for(Iterator<String>it=s.keys();it.hasNext();){String k=it.next();m.sha.put(k,s.getString(k));}JSONArray e=j.getJSONArray("empty");for(int i=0;i<e.length();i++)m.empty.add(e.getString(i));manifest=m;return m;}catch(JSONException|RuntimeException e){throw new IOException("Rosto pronto (corpo): manifesto ilegivel",e);}}
 /**
  * Reads in 64 KiB chunks and fails as soon as the running total passes MAX_ASSET.
  */
 private static byte[] read(String path)throws IOException{AssetManager a=assets;if(a==null)throw new IOException("Rosto pronto (corpo): assets indisponiveis");try(InputStream in=a.open(path);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buf=new byte[65536];int n;while((n=in.read(buf))>0){out.write(buf,0,n);if(out.size()>MAX_ASSET)throw new IOException("Rosto pronto (corpo): asset grande demais");}return out.toByteArray();}}
 /**
  * A texture missing from the manifest gives 0, and decode accepts any square size for 0.
  */
 static int side(char sex,String part)throws IOException{Integer s=manifest().sides.get("av_"+sex+"_"+part);return s==null?0:s;}
 /** Camada ARGB da parte; null = parte marcada como vazia no manifesto. Decodifica uma vez, sob o monitor, e fica no LRU. */
 static synchronized int[]layer(char sex,String part,int tone)throws IOException{Manifest m=manifest();String name=m.tones.get(tone);if(name==null)throw new IOException("Rosto pronto (corpo): tom "+tone+" sem camada");String file="vit-"+name+"-av_"+sex+"_"+part+".png";if(m.empty.contains(file))return null;int[]cached=LAYERS.get(file);if(cached!=null)return cached;Integer side=m.sides.get("av_"+sex+"_"+part);String sha=m.sha.get(file);if(side==null||sha==null)throw new IOException("Rosto pronto (corpo): "+file+" fora do pacote");byte[]png=read(DIR+file);if(!sha.equals(HypeLegacyFace481.sha256(png)))throw new IOException("Rosto pronto (corpo): "+file+" alterado");int[]px=decode(png,side);if(px==null)throw new IOException("Rosto pronto (corpo): "+file+" invalido");LAYERS.put(file,px);return px;}
 /** PNG → ARGB; null em qualquer divergência da superfície esperada. */
 static int[] decode(byte[]png,int side){if(png==null)return null;BitmapFactory.Options o=new BitmapFactory.Options();o.inScaled=false;o.inPreferredConfig=Bitmap.Config.ARGB_8888;o.inPremultiplied=false;Bitmap b=BitmapFactory.decodeByteArray(png,0,png.length,o);if(b==null)return null;try{int w=b.getWidth(),h=b.getHeight();if(w!=h||side>0&&w!=side)return null;int[]px=new int[w*h];b.getPixels(px,0,w,0,0,w,h);return px;}finally{b.recycle();}}
 /**
  * applyPng uses this to write blended pixels back. A source whose size differs from the manifest
  * is returned unblended there, while femaleUpper throws instead.
  */
 static byte[] encode(int[]px,int side)throws IOException{return HypeFemaleFaceCore.encodePng(px,side,side,1);}
 /** Aplica a camada de vitiligo a uma textura PNG; resultado memorizado por parte, tom e hash da fonte. */
 static byte[] applyPng(byte[]png,char sex,String part,int tone)throws IOException{if(png!=null&&HypeRostoTone488.vitiligo(tone)){String key=sex+"|"+part+"|"+tone+"|"+HypeLegacyFace481.sha256(png);byte[]hit=MEMO.get(key);if(hit!=null)return hit;int s=side(sex,part);int[]l=layer(sex,part,tone);if(l!=null){int[]px=decode(png,s);if(px==null){Log.w(TAG,"textura "+sex+"/"+part+" fora do tamanho "+s+": sem vitiligo");return png;}png=encode(HypeRostoBodyCore488.apply(px,l),s);}MEMO.put(key,png);}return png;}
 /** Tronco feminino com a camada de vitiligo; tinge antes quando pedido. */
 static int[] femaleUpper(byte[]png,int tone,byte[]spec,boolean sit)throws IOException{int[]l=layer('f',"uppr",tone);if(l==null)return null;int s=side('f',"uppr");int[]px=decode(png,s);if(px==null)throw new IOException("Rosto pronto (corpo): tronco feminino fora do tamanho "+s);return HypeRostoBodyCore488.apply(sit?HypeRostoBodyCore488.tint(px,HypeRostoBodyCore488.parseTint(spec)):px,l);}
 /**
  * Clears the layer and result caches; the parsed manifest and the asset manager stay.
  */
 static synchronized void release(){LAYERS.clear();MEMO.clear();}
}
