/*
 * Loads a fixed body-overlay pack from a folder and then builds body textures from it. The catalog
 * is pinned by SHA-256, and every PNG it lists is checked for path, hash, byte count and header
 * before a Bundle is returned. Callers validate their selections against that Bundle, then call
 * compose or composeFemale. Each input is snapshotted as an Asset (canonical file, size, hash,
 * read limit) and re-verified several times, so a file changed mid-way aborts before commit.
 * Output is written to a temporary file beside the destination and renamed into place only after
 * size and decode checks. Every failure, including OutOfMemoryError, surfaces as IOException.
 */
package com.zalvator.game.ui;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HypeBodyOverlayPack {
    /**
     * The catalog digest is passed to read as catalogSHA. UPPER_SHA must match both the catalog's
     * requiredUpperPartSha256 field and any upper part handed to compose or requireCanonicalUpper.
     */
    private static final String CATALOG_SHA = "bad10c89e2af57c2820073e8e9fb27dc33a380a3b4b3c027c2a4ca338cc2733e";
    private static final String FEMALE_CATALOG_SHA = "9ffb65993775492cdd3d5612cb83a37db9f8576d63ec151710f0bcbff80f1d2f";
    private static final String UPPER_SHA = "458ac946e5c9340de79280ab7da8d6b6807d0ff0ec4e373db06d0a2610f207c9";
    private static final String POLICY = "EXPERIMENTAL_SHARED_PS_OVERLAY_STORED_BYTES_V1";
    private static final String CATALOG = "catalog.json";
    /**
     * CATALOG_LIMIT caps catalog hashing at 131072 bytes. RETAINED_LIMIT (8388608) bounds both the
     * running sum of pack image sizes and that sum plus the catalog.
     */
    private static final int CATALOG_LIMIT = 128 * 1024;
    /**
     * These are exact byte counts compared with file lengths. UPPER_BYTES is checked by upper(),
     * the default body sizes by fixedImage, and the retained totals against both the catalog field
     * and the summed image sizes.
     */
    private static final long UPPER_BYTES = 250_020;
    private static final long DEFAULT_BODY_BYTES = 335_716;
    private static final long FEMALE_DEFAULT_BODY_BYTES = 264_686;
    private static final long RETAINED_BYTES = 2_608_533;
    private static final long FEMALE_RETAINED_BYTES = 2_261_725;
    private static final long RETAINED_LIMIT = 8L * 1024 * 1024;
    private static final int UPPER_LIMIT = 1024 * 1024;
    /**
     * The 2 MiB ceiling applies to every pack image, the base snapshot and the composed output.
     */
    private static final int IMAGE_LIMIT = 2 * 1024 * 1024;

    private HypeBodyOverlayPack() {}

    /**
     * One selectable style. asset is only reachable inside this class, so composition can
     * re-verify the exact snapshot taken at read time.
     */
    public static final class Entry {
        public final String id, label; public final int nativeStyle;
        private final Asset asset;
        private Entry(String id,String label,int nativeStyle,Asset asset){this.id=id;this.label=label;this.nativeStyle=nativeStyle;this.asset=asset;}
    }
    /**
     * byId is built from styles. read rejects duplicate style ids across the whole catalog, so no
     * entry is silently replaced in the map. styles is copied, so later changes to the caller's
     * list have no effect.
     */
    public static final class Group {
        public final String key, label, mode; public final int nativeSlot; public final List<Entry> styles;
        private final Map<String,Entry> byId;
        private Group(String key,String label,String mode,int nativeSlot,List<Entry> styles){this.key=key;this.label=label;this.mode=mode;this.nativeSlot=nativeSlot;this.styles=Collections.unmodifiableList(new ArrayList<>(styles));Map<String,Entry>m=new HashMap<>();for(Entry e:styles)m.put(e.id,e);byId=Collections.unmodifiableMap(m);}    
    }
    /**
     * A caller's choice for one group; a null idOrNull means no overlay is chosen for that group.
     * The constructor accepts any values, and ranges are enforced later by checkedSelections.
     */
    public static final class Selection {
        public final String group,idOrNull; public final double opacity; public final int primary,secondary;
        public Selection(String group,String idOrNull,double opacity,int primary,int secondary){this.group=group;this.idOrNull=idOrNull;this.opacity=opacity;this.primary=primary;this.secondary=secondary;}
    }
    /**
     * Immutable view of a verified pack. assets holds the default body, the palette and every
     * style image, so checkedOutput can refuse to overwrite any of them.
     */
    public static final class Bundle {
        private final File folder; private final Asset catalog, body, palette; private final List<Group> groups; private final List<Asset> assets;
        private final Map<String,Group> byKey;
        private Bundle(File folder,Asset catalog,Asset body,Asset palette,List<Group> groups,List<Asset> assets){this.folder=folder;this.catalog=catalog;this.body=body;this.palette=palette;this.groups=Collections.unmodifiableList(new ArrayList<>(groups));this.assets=Collections.unmodifiableList(new ArrayList<>(assets));Map<String,Group>m=new HashMap<>();for(Group g:groups)m.put(g.key,g);byKey=Collections.unmodifiableMap(m);}    
        public List<Group> groups(){return groups;} public File defaultBody(){return new File(body.file.getPath());}
        public void validateSelections(List<Selection> selections) throws IOException { checkedSelections(selections); }
        /**
         * The list is copied before checking, and the copy is what gets returned, so callers act
         * on exactly what passed. An empty list is valid. For example, two selections for
         * chestHair fail on the second with a duplicate error. Opacity 1.5 or NaN, or a colour of
         * 64, is also rejected.
         */
        private List<Selection> checkedSelections(List<Selection> raw) throws IOException {
            require(raw!=null,"Selections must not be null"); List<Selection> s=new ArrayList<>(raw); require(s.size()<=3,"At most three body-overlay groups are allowed");
            Set<String> groupsSeen=new HashSet<>();
            for(Selection x:s){require(x!=null,"Null selection");Group g=byKey.get(x.group);require(g!=null,"Unknown body-overlay group: "+x.group);require(groupsSeen.add(x.group),"Duplicate body-overlay group: "+x.group);require(!Double.isNaN(x.opacity)&&!Double.isInfinite(x.opacity)&&x.opacity>=0&&x.opacity<=1,"Opacity must be finite and in [0, 1]");require(x.primary>=0&&x.primary<=63&&x.secondary>=0&&x.secondary<=63,"Palette colors must be integers in [0, 63]");if(x.idOrNull!=null)require(g.byId.containsKey(x.idOrNull),"Unknown saved body-overlay id for "+g.key+": "+x.idOrNull);} return s;
        }
        /**
         * Builds an Asset from the pinned size and hash, so verify fails unless this file matches
         * the required upper part exactly.
         */
        public void requireCanonicalUpper(File path) throws IOException { try { upper(path).verify(); } catch(OutOfMemoryError e){throw new IOException("Insufficient memory while checking upper part",e);} }
        public void compose(File base, File upper, List<Selection> selections, File out) throws IOException {
            File temp = null;
            try {
                // Selections are checked before any file is touched, so bad input never creates a
                // temporary file.
                List<Selection> rawSelections = checkedSelections(selections);
                catalog.verify();
                // The upper part must match the pinned size and hash. The base keeps whatever hash
                // it has right now. checkedOutput gets both canonical paths, so the output can
                // never alias them.
                Asset upperInput = upper(upper); upperInput.verify(); Asset snapshot = snapshot(base, IMAGE_LIMIT); File output = checkedOutput(out, snapshot.file, upperInput.file);
                // Every file that affects the result is collected here so it can be re-verified at
                // each later checkpoint.
                List<Asset> inputs = new ArrayList<>(); inputs.add(catalog); inputs.add(snapshot); inputs.add(upperInput); inputs.add(palette); inputs.add(body);
                List<HypeFaceTextureComposer.Layer> layers = new ArrayList<>();
                // Looping over groups on the outside keeps layers in catalog group order, whatever
                // order the selections came in. Only chestHair layers receive the palette file. A
                // selection at opacity 0 still has its asset verified but adds no layer. For
                // example, chestHair at 0.5 plus bodyBlemishes at 0 gives one layer and verifies
                // both images.
                for(Group g:groups)for(Selection s:rawSelections)if(g.key.equals(s.group)&&s.idOrNull!=null){Entry e=g.byId.get(s.idOrNull);inputs.add(e.asset);if(s.opacity>0.0)layers.add(new HypeFaceTextureComposer.Layer(e.asset.file,"chestHair".equals(g.key)?palette.file:null,s.primary,s.secondary,(float)s.opacity,g.mode));}
                verifyAll(inputs); checkPng(snapshot.file,512);
                // Full bounds decoding is done only when real composition will read these images.
                // A pure copy needs just the header check above.
                if(!layers.isEmpty()){decodeBounds(snapshot.file,512);decodeBounds(palette.file,64);for(Group g:groups)for(Selection s:rawSelections)if(g.key.equals(s.group)&&s.idOrNull!=null&&s.opacity>0.0)decodeBounds(g.byId.get(s.idOrNull).asset.file,512);}                
                // The temporary file is created in the output's own directory, so the final rename
                // stays within that directory. Inputs are verified again just before writing.
                verifyAll(inputs); temp=File.createTempFile(".hype-body-",".png",output.getParentFile());
                // With no visible layers the base is copied unchanged instead of being recomposed.
                if(layers.isEmpty())copyBytes(snapshot,temp); else HypeFaceTextureComposer.composePreservingRGBA(snapshot.file,layers,temp);
                // This bounds check catches an empty or oversized result before any further checks
                // run on it.
                require(temp.isFile()&&temp.length()>0&&temp.length()<=IMAGE_LIMIT,"Invalid composed output size");
                // An unmodified assembly must be byte-identical to the base.
                if(layers.isEmpty()){if(HypeTexdbAssets.contains(snapshot.file))HypeTexdbAssets.verifyPreparedCopy(snapshot.file,temp);else require(snapshot.sha256.equals(hash(temp,snapshot.bytes,snapshot.limit)),"Unmodified output differs from original base");}
                else decodeBounds(temp,512);
                // Verification is repeated and the output path is re-canonicalized. A path swapped
                // during composition then fails before rename instead of landing somewhere else.
                // The finally block deletes the temporary file; after a successful rename that
                // path no longer exists.
                verifyAll(inputs); require(output.equals(checkedOutput(out,snapshot.file,upperInput.file)),"Output path changed during composition"); require(temp.renameTo(output),"Could not atomically commit body texture");
            } catch(OutOfMemoryError e){throw new IOException("Insufficient memory composing body overlays",e);} finally { if(temp!=null)temp.delete(); }
        }
        /** Composes the female body overlays; returns false when no visible layer is selected. */
        public boolean composeFemale(File base, List<Selection> selections, File out) throws IOException {
            File temp=null;
            try{
            List<Selection> raw = checkedSelections(selections); catalog.verify();
            // There is no upper part here, so the base stands in for both aliasing checks in
            // checkedOutput.
            Asset snapshot = snapshot(base, IMAGE_LIMIT); File output=checkedOutput(out,snapshot.file,snapshot.file);
            // Unlike compose, the upper part and default body are not part of this input set.
            List<Asset> inputs=new ArrayList<>(); inputs.add(catalog); inputs.add(snapshot); inputs.add(palette);
            List<HypeFaceTextureComposer.Layer> layers=new ArrayList<>();
            for(Group group:groups) for(Selection selection:raw) if(group.key.equals(selection.group)&&selection.idOrNull!=null){Entry entry=group.byId.get(selection.idOrNull);inputs.add(entry.asset);if(selection.opacity>0.0)layers.add(new HypeFaceTextureComposer.Layer(entry.asset.file,"chestHair".equals(group.key)?palette.file:null,selection.primary,selection.secondary,(float)selection.opacity,group.mode));}
            // Returns before any temporary file exists, so nothing is written. This includes the
            // case where every selection has opacity 0.
            if(layers.isEmpty())return false;
            // Runs the same verify, compose, size-check, decode and re-verify sequence as compose.
            // There is no copy branch and no output-path recheck before rename.
            verifyAll(inputs);checkPng(snapshot.file,512);decodeBounds(snapshot.file,512);temp=File.createTempFile(".hype-fbody-",".png",output.getParentFile());HypeFaceTextureComposer.composePreservingRGBA(snapshot.file,layers,temp);require(temp.isFile()&&temp.length()>0&&temp.length()<=IMAGE_LIMIT,"Invalid composed female body size");decodeBounds(temp,512);verifyAll(inputs);require(temp.renameTo(output),"Could not commit female body texture");return true;}
            catch(OutOfMemoryError e){throw new IOException("Insufficient memory composing female body overlays",e);}finally{if(temp!=null)temp.delete();}
        }
        /**
         * All comparisons use canonical Files. The parent directory must already exist, and the
         * target may be absent or a regular file. It must lie outside the pack folder and differ
         * from the base, the upper part, the catalog and every pack asset.
         */
        private File checkedOutput(File raw,File base,File upper) throws IOException {
            File out=canonical(raw); File parent=out.getParentFile(); require(parent!=null&&parent.isDirectory(),"Output parent must already exist");
            require(!out.exists()||out.isFile(),"Output is not a regular file"); require(!inside(out,folder),"Output must not be inside the overlay pack"); require(!out.equals(base)&&!out.equals(upper),"Output must not overwrite base or upper part"); require(!out.equals(catalog.file),"Output must not overwrite the catalog"); for(Asset a:assets)require(!out.equals(a.file),"Output must not overwrite a pack input"); return out;
        }
    }
    /**
     * Male pack: catalog hash, gender, rig-family string and expected sizes are fixed here and
     * passed to the shared reader.
     */
    public static Bundle read(File root) throws IOException {
        return read(root,CATALOG_SHA,"male","7cf3323c7caae4e9",RETAINED_BYTES,DEFAULT_BODY_BYTES);
    }
    public static Bundle readFemale(File root) throws IOException {
        return read(root,FEMALE_CATALOG_SHA,"female","900a2b14a118dc93",FEMALE_RETAINED_BYTES,FEMALE_DEFAULT_BODY_BYTES);
    }
    /**
     * A missing catalog returns null, meaning no pack is installed, provided the folder is absent
     * or is a directory. A missing key throws JSONException, which is reported as a malformed
     * catalog.
     */
    private static Bundle read(File root,String catalogSHA,String expectedGender,String expectedRigFamily,long expectedRetainedBytes,long defaultBodySize) throws IOException {
        // readBytes re-hashes the bytes it actually read, so the parsed JSON is exactly the pinned
        // content. runtimeApproved must be the JSON boolean false; a string or number fails.
        try{File folder=canonical(root);File catalogFile=canonical(new File(folder,CATALOG));if(!catalogFile.exists()){require(!folder.exists()||folder.isDirectory(),"Pack folder is not a directory");return null;}require(folder.isDirectory(),"Pack folder is not a directory");Asset catalog=snapshot(catalogFile,CATALOG_LIMIT);require(catalogSHA.equals(catalog.sha256),"Unexpected body-overlay catalog SHA-256");byte[] cat=readBytes(catalog);JSONObject o=new JSONObject(utf8(cat));require(integer(o,"schema")==1,"Unsupported catalog schema");expect(o,"gender",expectedGender);expect(o,"rigFamily",expectedRigFamily);expect(o,"requiredUpperPartSha256",UPPER_SHA);expect(o,"compositionPolicy",POLICY);require(Boolean.FALSE.equals(o.get("runtimeApproved")),"Pack must remain runtime-unapproved");
            // orderedMetadataSha256 is only checked for hex format, and limits only for being a
            // nonempty string.
            require(Boolean.FALSE.equals(o.get("productionTouched")),"Pack must not touch production");require(longInteger(o,"retainedAssetBytes")==expectedRetainedBytes,"Unexpected retained asset byte count");sha(string(o,"orderedMetadataSha256"));string(o,"limits");
            // The default body must be 512x512 and exactly defaultBodySize bytes. The palette is
            // 64x64, and -1 skips its byte-count check.
            List<Asset> assets=new ArrayList<>();Asset defaultBody=fixedImage(folder,o.getJSONObject("defaultBody"),"default-body.png",512,defaultBodySize);Asset palette=fixedImage(folder,o.getJSONObject("hairPalette"),"hair-palette.png",64,-1);assets.add(defaultBody);assets.add(palette);JSONArray groupsJson=o.getJSONArray("groups");require(groupsJson.length()==3,"Expected exactly three body-overlay groups");List<Group> groups=new ArrayList<>();Set<String>keys=new HashSet<>();Set<String>ids=new HashSet<>();
            // A fixed table per group: chestHair has 17 styles, slot 10, tinted, hair palette;
            // bodyBlemishes has 12, slot 11; bodyBlemishesAdditional has 2, slot 12. nativeStyle
            // must be unique and below the count, so the values form a permutation of 0 to count
            // minus 1. Each image path is derived from its id as overlays/<id>.png. Source fields
            // are only checked for presence or hash format.
            for(int i=0;i<groupsJson.length();i++){JSONObject jg=groupsJson.getJSONObject(i);String key=identifier(string(jg,"key"));int count;int native_;String mode;if("chestHair".equals(key)){expect(jg,"palette","hair");count=17;native_=10;mode="tinted";}else if("bodyBlemishes".equals(key)){require(jg.get("palette")==JSONObject.NULL,"Body blemishes must not have a palette");count=12;native_=11;mode="detail";}else if("bodyBlemishesAdditional".equals(key)){require(jg.get("palette")==JSONObject.NULL,"Additional body blemishes must not have a palette");count=2;native_=12;mode="detail";}else throw new IOException("Unknown body-overlay group: "+key);require(keys.add(key),"Duplicate catalog group: "+key);require(integer(jg,"nativeSlot")==native_,"Unexpected native overlay slot");expect(jg,"mode",mode);JSONArray styles=jg.getJSONArray("styles");require(styles.length()==count,"Unexpected style count for "+key);Set<Integer>nativeSeen=new HashSet<>();List<Entry>entries=new ArrayList<>();for(int j=0;j<styles.length();j++){JSONObject s=styles.getJSONObject(j);String id=lowerIdentifier(string(s,"id"));require(ids.add(id),"Duplicate catalog style id: "+id);int style=integer(s,"nativeStyle");require(style>=0&&style<count&&nativeSeen.add(style),"Invalid or duplicate native style for "+key);long bytes=longInteger(s,"bytes");Asset asset=fixedImage(folder,s,"overlays/"+id+".png",512,bytes);string(s,"sourceDDS");sha(string(s,"sourceDDSsha256"));sha(string(s,"sourcePixelsSha256"));string(s,"sourcePolicy");string(s,"sourcePack");assets.add(asset);entries.add(new Entry(id,string(s,"label"),style,asset));}
                groups.add(new Group(key,string(jg,"label"),mode,native_,entries));}
            // The limit is checked after each addition so an oversized pack stops early. The exact
            // total must then equal the expected figure. The catalog is verified once more before
            // the Bundle is built.
            long retained=0;for(Asset a:assets){retained+=a.bytes;require(retained<=RETAINED_LIMIT,"Pack exceeds retained byte limit");}require(retained==expectedRetainedBytes,"Retained asset sizes do not match catalog");require(retained+catalog.bytes<=RETAINED_LIMIT,"Pack plus catalog exceeds retained byte limit");catalog.verify();
            return new Bundle(folder,catalog,defaultBody,palette,groups,assets);
        }catch(JSONException|CharacterCodingException e){throw new IOException("Malformed body-overlay catalog",e);}catch(OutOfMemoryError e){throw new IOException("Insufficient memory reading body-overlay pack",e);}
    }

    /**
     * The catalog path must equal the derived path exactly. The file must resolve inside the pack,
     * match its listed hash, and match its size unless size_ is negative. It must also have an
     * RGBA8 PNG header of the given square size.
     */
    private static Asset fixedImage(File folder,JSONObject o,String path,int size,long size_) throws IOException,JSONException{expect(o,"path",path);File f=canonical(new File(folder,path));require(inside(f,folder),"Pack image escapes its folder");Asset a=snapshot(f,IMAGE_LIMIT);require(a.sha256.equals(sha(string(o,"sha256"))),"Image SHA-256 mismatch: "+path);if(size_>=0)require(size_>0&&size_<=IMAGE_LIMIT&&a.bytes==size_,"Image byte count mismatch: "+path);checkPng(f,size);a.verify();return a;}
    private static Asset upper(File file)throws IOException{return new Asset(canonical(file),UPPER_BYTES,UPPER_SHA,UPPER_LIMIT);}
    /**
     * If HypeTexdbAssets supplies a logical asset for this file, its recorded size and hash are
     * used. Otherwise the file on disk is hashed within limit.
     */
    private static Asset snapshot(File file,int limit)throws IOException{File canonical=canonical(file);HypeTexdbAssets overlay=HypeTexdbAssets.forFile(canonical);HypeTexdbAssets.Asset logical=overlay==null?null:overlay.asset(canonical);if(logical!=null)return new Asset(canonical,logical.sourceBytes,logical.sourceSHA,limit);long n=canonical.length();return new Asset(canonical,n,hash(canonical,n,limit),limit);}
    private static void verifyAll(List<Asset> assets)throws IOException{for(Asset a:assets)a.verify();}
    /**
     * verify skips the disk check when HypeTexdbAssets.verifyLogical accepts the file. Otherwise
     * it requires the path to still be canonical and the contents to still hash to the snapshot.
     */
    private static final class Asset{final File file;final long bytes;final String sha256;final int limit;Asset(File f,long b,String s,int l){file=f;bytes=b;sha256=s;limit=l;}void verify()throws IOException{if(HypeTexdbAssets.verifyLogical(file,sha256,bytes))return;require(file.equals(canonical(file)),"Input path changed: "+file);require(sha256.equals(hash(file,bytes,limit)),"Input checksum mismatch: "+file.getName());}}
    /**
     * Any "." or ".." component fails. Any absolute path whose canonical form differs also fails,
     * which covers symlinks. For example, /a/b/../c is rejected in the loop before
     * canonicalization.
     */
    private static File canonical(File file)throws IOException{require(file!=null,"Missing file path");File abs=new File(file.getPath()).getAbsoluteFile();for(File f=abs;f!=null;f=f.getParentFile())require(!".".equals(f.getName())&&!"..".equals(f.getName()),"Traversal components are not allowed");File c=abs.getCanonicalFile();require(abs.equals(c),"Symlinks or noncanonical paths are not allowed");return c;}
    /**
     * Walks up the parent chain using File.equals, so both arguments must already be canonical. A
     * file equal to root counts as inside.
     */
    private static boolean inside(File f,File root){for(File p=f;p!=null;p=p.getParentFile())if(p.equals(root))return true;return false;}
    /**
     * Size is checked before reading, during reading and after reading, so a file that grows or
     * shrinks fails. The digest is written as 64 lowercase hex characters; a byte of 0xA5 becomes
     * "a5".
     */
    private static String hash(File f,long size,int limit)throws IOException{require(f.equals(canonical(f))&&f.isFile(),"Missing regular input: "+f);long read=0;require(size>0&&size<=limit&&f.length()==size,"Input size outside bounds: "+f.getName());MessageDigest d;try{d=MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException e){throw new IOException("SHA-256 unavailable",e);}byte[]b=new byte[32768];try(FileInputStream in=new FileInputStream(f)){for(int n;(n=in.read(b))!=-1;){read+=n;require(read<=size&&read<=limit,"Input grew while hashing");d.update(b,0,n);}}require(read==size&&f.length()==size&&f.equals(canonical(f)),"Input changed while hashing");char[]out=new char[64];char[]hex="0123456789abcdef".toCharArray();byte[]x=d.digest();for(int i=0;i<x.length;i++){int v=x[i]&255;out[2*i]=hex[v>>>4];out[2*i+1]=hex[v&15];}return new String(out);}    
    /**
     * Reading stops as soon as more bytes arrive than the snapshot recorded. The in-memory copy is
     * then hashed and compared with the snapshot, so the parsed bytes are the verified ones.
     */
    private static byte[] readBytes(Asset a)throws IOException{ByteArrayOutputStream out=new ByteArrayOutputStream((int)a.bytes);try(FileInputStream in=new FileInputStream(a.file)){byte[]b=new byte[8192];int n;while((n=in.read(b))!=-1){require((long)out.size()+n<=a.bytes,"Catalog grew while reading");out.write(b,0,n);}}byte[]r=out.toByteArray();require(r.length==a.bytes,"Catalog changed while reading");try{byte[]d=MessageDigest.getInstance("SHA-256").digest(r);StringBuilder s=new StringBuilder(64);for(byte x:d){s.append("0123456789abcdef".charAt((x&255)>>>4));s.append("0123456789abcdef".charAt(x&15));}require(a.sha256.equals(s.toString()),"Catalog changed while reading");return r;}catch(NoSuchAlgorithmException e){throw new IOException("SHA-256 unavailable",e);}}
    /**
     * The decoder reports errors instead of replacing bad input. Invalid UTF-8 raises
     * CharacterCodingException, which read reports as a malformed catalog.
     */
    private static String utf8(byte[]v)throws CharacterCodingException{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(v)).toString();}
    /**
     * Uses HypeTexdbAssets.writeSource when it handles the file. Otherwise it copies with a byte
     * count bounded by the snapshot size and syncs to disk before close.
     */
    private static void copyBytes(Asset source,File target)throws IOException{if(HypeTexdbAssets.writeSource(source.file,target))return;try(FileInputStream in=new FileInputStream(source.file);FileOutputStream out=new FileOutputStream(target)){byte[]b=new byte[32768];long n=0;for(int r;(r=in.read(b))!=-1;){n+=r;require(n<=source.bytes,"Base grew during copy");out.write(b,0,r);}        require(n==source.bytes,"Base changed during copy"); out.getFD().sync();}}
    /**
     * Reads 33 bytes: the PNG signature, then the IHDR chunk. It requires length 13, square width
     * and height equal to size, bit depth 8, colour type 6, compression and filter 0, and
     * interlace 0 or 1.
     */
    private static void checkPng(File file,int size)throws IOException{if(HypeTexdbAssets.dimensions(file,size,size))return;byte[]h=new byte[33];try(FileInputStream in=new FileInputStream(file)){for(int off=0;off<h.length;){int n=in.read(h,off,h.length-off);require(n>0,"Truncated PNG header: "+file.getName());off+=n;}}byte[]s={(byte)137,80,78,71,13,10,26,10};for(int i=0;i<8;i++)require(h[i]==s[i],"Input is not PNG: "+file.getName());require(bigEndianInt(h,8)==13&&h[12]==73&&h[13]==72&&h[14]==68&&h[15]==82&&bigEndianInt(h,16)==size&&bigEndianInt(h,20)==size&&h[24]==8&&h[25]==6&&h[26]==0&&h[27]==0&&(h[28]==0||h[28]==1),"Expected "+size+"x"+size+" RGBA8 PNG: "+file.getName());}    
    /**
     * Bytes 00 00 02 00 give 512.
     */
    private static int bigEndianInt(byte[]v,int off){return ((v[off]&255)<<24)|((v[off+1]&255)<<16)|((v[off+2]&255)<<8)|(v[off+3]&255);}
    /**
     * Decodes bounds only, so pixel memory is not allocated. The MIME type must be image/png and
     * both dimensions must equal size.
     */
    private static void decodeBounds(File file,int size)throws IOException{if(HypeTexdbAssets.dimensions(file,size,size))return;BitmapFactory.Options o=new BitmapFactory.Options();o.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),o);require(o.outWidth==size&&o.outHeight==size&&"image/png".equals(o.outMimeType),"Undecodable or incorrectly sized PNG: "+file.getName());}
    /**
     * The JSON helpers are strict. string requires a nonempty String. longInteger accepts only
     * Integer or Long, so 1.0 or "1" fails. integer adds an int range check. Every failure becomes
     * an IOException via require.
     */
    private static String string(JSONObject o,String key)throws JSONException,IOException{Object v=o.get(key);require(v instanceof String&&!((String)v).isEmpty(),"Expected nonempty string: "+key);return (String)v;}private static void expect(JSONObject o,String key,String value)throws JSONException,IOException{require(value.equals(string(o,key)),"Unexpected catalog value: "+key);}private static long longInteger(JSONObject o,String key)throws JSONException,IOException{Object v=o.get(key);require(v instanceof Integer||v instanceof Long,"Expected JSON integer: "+key);return ((Number)v).longValue();}private static int integer(JSONObject o,String key)throws JSONException,IOException{long v=longInteger(o,key);require(v>=Integer.MIN_VALUE&&v<=Integer.MAX_VALUE,"Integer outside range: "+key);return (int)v;}private static String identifier(String s)throws IOException{require("chestHair".equals(s)||"bodyBlemishes".equals(s)||"bodyBlemishesAdditional".equals(s),"Unknown body-overlay group: "+s);return s;}private static String lowerIdentifier(String s)throws IOException{require(s.matches("[a-z0-9_]+"),"Invalid style id");return s;}private static String sha(String s)throws IOException{require(s.matches("[0-9a-f]{64}"),"Invalid SHA-256");return s;}private static void require(boolean ok,String m)throws IOException{if(!ok)throw new IOException(m);}
}
