/*
 * Loads a fixed catalog of ten native head-overlay groups from a folder and checks every field,
 * path, size and SHA-256 against an expected identity. It then composes a 512x512 head texture
 * from a base image, the chosen overlays and optional eyes. `read` builds an immutable `Bundle` of
 * groups, palettes and hashed assets, and `Bundle.composePinnedBase` re-verifies the pack and its
 * inputs before, during and after composition. The result is written to a temporary file beside
 * the output and is renamed into place only after the temporary file passes its checks.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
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

/**
 * Strict verifier/compositor for the experimental native head-overlay catalog.
 * The catalog must remain runtime-unapproved; every identity and byte is checked.
 */
public final class HypeNativeHeadOverlayPack {
    /**
     * Caps the catalog bytes plus the summed asset bytes at 32 MiB (33,554,432 bytes); the
     * expected 17,723,080 + 142,265 = 17,865,345 bytes fits.
     */
    private static final long PACK_LIMIT = 32L * 1024 * 1024;
    /**
     * Per-file ceiling for the base image, overlays, palettes and the composed output.
     */
    private static final int IMAGE_LIMIT = 4 * 1024 * 1024;
    /**
     * Used both for the eye atlas size and as the running cap on the retained asset byte sum in
     * `read`.
     */
    private static final int EYE_LIMIT = 32 * 1024 * 1024;
    private static final int CATALOG_LIMIT = 256 * 1024;
    private static final String CATALOG = "catalog.json";
    private static final String POLICY = "EXPERIMENTAL_NATIVE_SLOT_MOBILE512_V2";
    private static final String SOURCE_CATALOG_SHA =
            "12202e3ca9da6ec66928aa6a72d3622070ee4fbfba50761bd3b4e0612d2ccc23";
    private static final String CATALOG_SHA =
            "b9f7f33010ce40161eb81d7629eb0cef68e991adfe64e289126bb0ed01db59bd";
    private static final long CATALOG_BYTES = 142_265L;
    private static final long RETAINED_BYTES = 17_723_080L;
    /**
     * Slot order is fixed: index i here is the nativeSlot that catalog group i and selection i
     * must carry.
     */
    private static final String[] KEYS = {"blemishes","beard","eyebrows","ageing","makeup","blush","complexion","sundamage","lipstick","freckles"};
    /**
     * Style count per slot, parallel to KEYS; the counts sum to 232, the total entry count that
     * `read` requires.
     */
    private static final int[] COUNTS = {24,29,34,15,72,7,12,11,10,18};

    /**
     * Expected catalog profile. `read` accepts only the two gender/family pairs it lists, and
     * requires both SHA fields to be 64 lowercase hex digits.
     */
    public static final class Identity {
        public final String gender, family, catalogSha, sourceSha, policy;
        public final long catalogBytes, retainedBytes;
        public Identity(String gender,String family,String catalogSha,long catalogBytes,String sourceSha,String policy,long retainedBytes){this.gender=gender;this.family=family;this.catalogSha=catalogSha;this.catalogBytes=catalogBytes;this.sourceSha=sourceSha;this.policy=policy;this.retainedBytes=retainedBytes;}
    }
    /**
     * Default profile that `read(File)` uses.
     */
    private static final Identity MALE_IDENTITY = new Identity("male","7cf3323c7caae4e9",CATALOG_SHA,CATALOG_BYTES,SOURCE_CATALOG_SHA,POLICY,RETAINED_BYTES);

    /**
     * For the one blocked style, `mode` and `asset` are null and `available` is false.
     */
    public static final class Entry {
        public final String id,label; public final int nativeStyle; public final boolean available; private final String mode; private final Asset asset;
        private Entry(String id,String label,int nativeStyle,boolean available,String mode,Asset asset){this.id=id;this.label=label;this.nativeStyle=nativeStyle;this.available=available;this.mode=mode;this.asset=asset;}
    }
    /**
     * `allowTint` is true only for slot 4, and `palette` is null for groups that have no tint
     * palette.
     */
    public static final class Group {
        public final int nativeSlot; public final String key,label,mode; public final String palette; public final boolean allowTint; public final List<Entry> styles;
        private final Map<String,Entry> byId;
        /**
         * `byId` has no key collisions, because `read` rejects any id that repeats anywhere in the
         * catalog.
         */
        private Group(int s,String k,String l,String m,String p,boolean t,List<Entry> e){nativeSlot=s;key=k;label=l;mode=m;palette=p;allowTint=t;styles=Collections.unmodifiableList(new ArrayList<>(e));Map<String,Entry> map=new HashMap<>();for(Entry x:e)map.put(x.id,x);byId=Collections.unmodifiableMap(map);}
    }
    /**
     * `idOrNull` null leaves the slot empty, and `tint` swaps the entry's mode for tinting with
     * the makeup palette.
     */
    public static final class Selection { public final int slot; public final String idOrNull; public final double opacity; public final int primary,secondary; public final boolean tint;
        public Selection(int slot,String idOrNull,double opacity,int primary,int secondary,boolean tint){this.slot=slot;this.idOrNull=idOrNull;this.opacity=opacity;this.primary=primary;this.secondary=secondary;this.tint=tint;}
    }
    /**
     * Holds the verified pack state. `folder`, the assets and the forbidden file paths are checked
     * again by `verifyPack` before every composition.
     */
    public static final class Bundle {
        private final File folder; private final Asset catalog; private final Map<String,Asset> palettes; private final List<Group> groups; private final List<Asset> assets; private final List<File> forbiddenFiles;
        private Bundle(File f,Asset c,Map<String,Asset> p,List<Group> g,List<Asset> a,List<File> forbidden){folder=f;catalog=c;palettes=Collections.unmodifiableMap(new HashMap<>(p));groups=Collections.unmodifiableList(new ArrayList<>(g));assets=Collections.unmodifiableList(new ArrayList<>(a));forbiddenFiles=Collections.unmodifiableList(new ArrayList<>(forbidden));}
        public List<Group> groups(){return groups;}
        /**
         * Turns an out-of-memory failure into an IOException, so callers handle one exception
         * type.
         */
        public void validateSelections(List<Selection> selections) throws IOException { try { checkedSelections(selections); } catch (OutOfMemoryError error) { throw new IOException("Insufficient memory checking head selections",error); } }
        private List<Selection> checkedSelections(List<Selection> selections) throws IOException {
            require(selections!=null,"Selections must not be null");List<Selection> values=new ArrayList<>(selections);require(values.size()==KEYS.length,"Expected exactly ten selections");
            // Each selection must sit at its own slot index, so the list is exactly slots 0..9 in
            // order. Ids only have their format checked here; whether an id resolves is checked
            // during composition.
            for(int i=0;i<KEYS.length;i++){Selection s=values.get(i);require(s!=null,"Null selection");require(s.slot==i,"Selections must contain unique slots ordered 0 through 9");require(!Double.isNaN(s.opacity)&&!Double.isInfinite(s.opacity)&&s.opacity>=0&&s.opacity<=1,"Opacity must be finite and in [0, 1]");require(s.primary>=0&&s.primary<=63&&s.secondary>=0&&s.secondary<=63,"Palette colors must be in [0, 63]");require(!s.tint||groups.get(i).allowTint,"Optional tint is allowed only for slot 4");if(s.idOrNull!=null)lowerIdentifier(s.idOrNull);}return values;
        }
        /**
         * Composes without pinning the base image to a known hash.
         */
        public void compose(File base,List<Selection> selections,File eyeAtlas,int eyeIndex,File output) throws IOException {
            composePinnedBase(base,selections,eyeAtlas,eyeIndex,output,null);
        }
        /**
         * An `eyeIndex` of -1 means no eyes; any index of 0 or more needs an eye atlas. When
         * `expectedSha256` is given, the base's snapshot hash must equal it.
         */
        public void composePinnedBase(File base,List<Selection> selections,File eyeAtlas,int eyeIndex,File output,String expectedSha256) throws IOException {
            File temporary=null;try{
                List<Selection> values=checkedSelections(selections);require(eyeIndex>=-1,"Eye index must be -1 or nonnegative");
                // The eye path is made canonical even when `eyeIndex` is -1, so that
                // `checkedOutput` can refuse to overwrite the atlas.
                verifyPack();Asset baseInput=snapshot(base,IMAGE_LIMIT);if(expectedSha256!=null)require(sha(expectedSha256).equals(baseInput.sha256),"Head base differs from explicit application pin");File eye=eyeAtlas==null?null:canonical(eyeAtlas);Asset eyeInput=null;if(eyeIndex>=0){require(eye!=null,"Eye atlas required for selected eyes");eyeInput=snapshot(eye,EYE_LIMIT);}File destination=checkedOutput(output,baseInput.file,eye);
                // Ids are resolved and checked for availability before zero-opacity selections are
                // skipped, so an unknown or blocked id fails even at opacity 0. With tint on slot
                // 4, an "authored" entry becomes a "tinted" layer using the makeup palette.
                List<HypeFaceTextureComposer.Layer> layers=new ArrayList<>();for(int i=0;i<groups.size();i++){Group group=groups.get(i);Selection selection=values.get(i);if(selection.idOrNull==null)continue;Entry entry=group.byId.get(selection.idOrNull);require(entry!=null,"Unresolved head-overlay id for slot "+i+": "+selection.idOrNull);require(entry.available&&entry.asset!=null,"Unavailable head-overlay id: "+entry.id);if(selection.opacity==0)continue;String mode=selection.tint?"tinted":entry.mode;String palette=selection.tint?"makeup":group.palette;Asset paletteInput="tinted".equals(mode)?palettes.get(palette):null;require(!"tinted".equals(mode)||paletteInput!=null,"Missing tint palette for slot "+i);layers.add(new HypeFaceTextureComposer.Layer(entry.asset.file,paletteInput==null?null:paletteInput.file,selection.primary,selection.secondary,(float)selection.opacity,mode));}
                // Inputs are verified again after the PNG header and opacity scans, so a file that
                // changes during these reads is caught.
                verifyInputs(baseInput,eyeInput);checkPng(baseInput.file,512);requireOpaqueBase(baseInput.file);verifyInputs(baseInput,eyeInput);
                // With no layers and no eyes the base is copied byte for byte.
                temporary=File.createTempFile(".hype-head-",".png",destination.getParentFile());boolean unchanged=layers.isEmpty()&&eyeIndex==-1;if(unchanged)copyBytes(baseInput,temporary);else HypeFaceTextureComposer.composeHeadPreservingRGBA(baseInput.file,layers,eyeInput==null?null:eyeInput.file,eyeIndex,temporary);
                // An unchanged base must still yield a 512x512 PNG. Unless the base is handled
                // through HypeTexdbAssets, its output is re-hashed and must equal the base hash
                // byte for byte.
                require(temporary.isFile()&&temporary.length()>0&&temporary.length()<=IMAGE_LIMIT,"Invalid composed head output size");checkPng(temporary,512);decodeBounds(temporary,512);if(unchanged){if(HypeTexdbAssets.contains(baseInput.file))HypeTexdbAssets.verifyPreparedCopy(baseInput.file,temporary);else require(baseInput.sha256.equals(hash(temporary,baseInput.bytes,baseInput.limit)),"Unmodified head output differs from base bytes");}
                // Re-resolving the output catches a path that became a symlink or was replaced
                // during composition. The temporary file sits in the same directory as the
                // destination, so the rename stays within one directory. The `finally` block
                // deletes the temporary file if the rename did not happen.
                verifyInputs(baseInput,eyeInput);require(destination.equals(checkedOutput(output,baseInput.file,eye)),"Output path changed during composition");require(temporary.renameTo(destination),"Could not atomically commit head texture");
            } catch(OutOfMemoryError error){throw new IOException("Insufficient memory composing head overlays",error);} finally{if(temporary!=null)temporary.delete();}
        }
        /**
         * The pack is always verified first, then the base, then the eye atlas when one was
         * selected.
         */
        private void verifyInputs(Asset base,Asset eye) throws IOException{verifyPack();base.verify();if(eye!=null)eye.verify();}
        /**
         * The folder must still be canonical, every hashed asset must match, and each blocked
         * overlay path must still be absent.
         */
        private void verifyPack() throws IOException{require(folder.equals(canonical(folder))&&folder.isDirectory(),"Pack folder changed");catalog.verify();for(Asset asset:assets)asset.verify();for(File file:forbiddenFiles)require(file.equals(canonical(file))&&!file.exists(),"Blocked overlay must not have a file");}
        /**
         * The output must have an existing parent directory, lie outside the pack folder, and
         * differ from the base and eye files; a missing output file is allowed.
         */
        private File checkedOutput(File value,File base,File eye) throws IOException{File output=canonical(value);require(output.getParentFile()!=null&&output.getParentFile().isDirectory(),"Output parent must already exist");require(!output.exists()||output.isFile(),"Output is not a regular file");require(!inside(output,folder),"Output must not be inside the head pack");require(!output.equals(base)&&!output.equals(eye),"Output must not overwrite base or eye inputs");return output;}
    }

    /**
     * Records a canonical file together with the size and SHA-256 it had when snapshotted, plus
     * the size cap used when hashing it again.
     */
    private static final class Asset {
        final File file; final long bytes; final String sha256; final int limit; Asset(File file,long bytes,String sha256,int limit){this.file=file;this.bytes=bytes;this.sha256=sha256;this.limit=limit;}
        /**
         * When `HypeTexdbAssets.verifyLogical` returns true, the on-disk path and hash checks are
         * skipped.
         */
        void verify() throws IOException { if (HypeTexdbAssets.verifyLogical(file, sha256, bytes)) return; require(file.equals(canonical(file)), "Input path changed: "+file); require(sha256.equals(hash(file, bytes, limit)), "Input checksum changed: "+file.getName()); }
    }
    private HypeNativeHeadOverlayPack(){}
    public static Bundle read(File folder) throws IOException { return read(folder, MALE_IDENTITY); }
    /**
     * Returns null when catalog.json is missing; the folder itself may then be missing too. Any
     * other departure from the expected layout throws an IOException.
     */
    public static Bundle read(File folder, Identity identity) throws IOException {
      require(identity != null, "Missing trusted head profile identity");
      require(("male".equals(identity.gender) && "7cf3323c7caae4e9".equals(identity.family)) || ("female".equals(identity.gender) && "900a2b14a118dc93".equals(identity.family)), "Unsupported head gender/family pair");
      sha(identity.catalogSha); sha(identity.sourceSha);
      // Identity sizes must be positive and within the catalog and retained limits before any file
      // is read.
      require(identity.catalogBytes > 0 && identity.catalogBytes <= CATALOG_LIMIT && identity.retainedBytes > 0 && identity.retainedBytes <= EYE_LIMIT, "Head identity sizes outside limits");
      // The catalog must match the identity's exact byte count and hash before its bytes are
      // decoded as strict UTF-8 and parsed.
      try { File root=canonical(folder); require(!root.exists()||root.isDirectory(),"Pack folder is not a directory"); File catalogFile=canonical(new File(root,CATALOG)); if(!catalogFile.exists()) return null; require(root.isDirectory(),"Pack folder is not a directory"); Asset catalog=snapshot(catalogFile,CATALOG_LIMIT); require(catalog.bytes==identity.catalogBytes && identity.catalogSha.equals(catalog.sha256),"Unexpected head-overlay catalog size or SHA-256"); JSONObject o=new JSONObject(utf8(readBytes(catalog)));
        // `runtimeApproved` and `productionTouched` must be the JSON boolean false; a missing key
        // throws a JSONException, which is reported as a malformed catalog.
        require(integer(o,"schema")==1,"Unsupported head catalog schema"); expect(o,"gender",identity.gender); expect(o,"rigFamily",identity.family); expect(o,"compositionPolicy",identity.policy); expect(o,"sourceCatalogSha256",identity.sourceSha); require(Boolean.FALSE.equals(o.get("runtimeApproved")),"Head pack must remain runtime-unapproved"); require(Boolean.FALSE.equals(o.get("productionTouched")),"Head pack must not touch production"); require(longInteger(o,"retainedAssetBytes")==identity.retainedBytes,"Unexpected retained asset byte count");
        // Exactly two palette objects; the loop below requires them to be named "hair" and
        // "makeup".
        List<Asset> assets=new ArrayList<>(); Map<String,Asset> palettes=new HashMap<>(); JSONObject paletteRoot=o.getJSONObject("palettes"); require(paletteRoot.length()==2,"Expected hair and makeup palettes");
        // Each palette must be a 64x64 PNG at a fixed path, and it counts toward the retained byte
        // sum.
        for(String name:new String[]{"hair","makeup"}){Asset palette=fixedImage(root,paletteRoot.getJSONObject(name),name+"-palette.png",64);palettes.put(name,palette);assets.add(palette);}
        JSONArray groupArray=o.getJSONArray("groups"); require(groupArray.length()==KEYS.length,"Expected ten native head groups"); List<Group> groups=new ArrayList<>(); List<File> forbiddenFiles=new ArrayList<>(); Set<String> ids=new HashSet<>(); int entries=0,available=0,blocked=0;
        // A group's mode and palette come from its slot, not from the catalog. `allowTint` must be
        // the JSON boolean true for slot 4 and false elsewhere, and `palette` must be JSON null
        // where no palette applies.
        for(int slot=0;slot<KEYS.length;slot++){JSONObject group=groupArray.getJSONObject(slot);require(integer(group,"nativeSlot")==slot,"Head groups must be in native slot order");expect(group,"key",KEYS[slot]);String mode=expectedMode(slot),palette=expectedPalette(slot);expect(group,"mode",mode);if(palette==null)require(group.get("palette")==JSONObject.NULL,"Unexpected group palette");else expect(group,"palette",palette);require(Boolean.valueOf(slot==4).equals(group.get("allowTint")),"Only slot 4 may allow optional tint");JSONArray array=group.getJSONArray("styles");require(array.length()==COUNTS[slot],"Unexpected style count for "+KEYS[slot]); Set<Integer> styleSlots=new HashSet<>(); List<Entry> styles=new ArrayList<>();
        // There are exactly COUNTS[slot] entries and each nativeStyle is unique and below
        // COUNTS[slot], so they cover 0..count-1 once each (slot 5: styles 0 through 6). Only slot
        // 8 style 5 is blocked. It must omit file fields and have no overlay file, and its path is
        // kept for later checks.
        for(int j=0;j<array.length();j++){JSONObject item=array.getJSONObject(j);String id=lowerIdentifier(string(item,"id"));require(ids.add(id),"Duplicate head style id: "+id);int native_=integer(item,"nativeStyle");require(native_>=0&&native_<COUNTS[slot]&&styleSlots.add(native_),"Invalid or duplicate native style");boolean ok=bool(item,"available");require(ok==!(slot==8&&native_==5),"Unexpected available/blocked head style");String label=entryLabel(item,native_);String itemMode;Asset asset;if(ok){itemMode=string(item,"mode");require("authored".equals(itemMode)||"detail".equals(itemMode)||"tinted".equals(itemMode),"Unknown head entry mode");require(mode.equals(itemMode)||(slot==9&&"detail".equals(itemMode)),"Entry mode differs from its native group");asset=fixedImage(root,item,"overlays/"+id+".png",512);sha(string(item,"sourcePngSha256"));JSONArray size=item.getJSONArray("sourceSize");require(size.length()==2,"Invalid source size");for(int k=0;k<2;k++){long dimension=jsonInteger(size.get(k),"sourceSize");require(dimension>0&&dimension<=4096,"Source dimension outside bounds");}string(item,"resamplePolicy");assets.add(asset);available++;}else{string(item,"reason");for(String absent:new String[]{"path","sha256","bytes","mode"})require(!item.has(absent),"Blocked entry must omit "+absent);File absentFile=packFile(root,"overlays/"+id+".png");require(!absentFile.exists(),"Blocked overlay must not have a file");forbiddenFiles.add(absentFile);blocked++;asset=null;itemMode=null;}styles.add(new Entry(id,label,native_,ok,itemMode,asset));entries++;}
        groups.add(new Group(slot,KEYS[slot],string(group,"label"),mode,palette,slot==4,styles));}
        // The running sum is capped at each step so it stays bounded; with 230 overlays and 2
        // palettes it must equal the declared retained byte count.
        require(entries==232&&available==231&&blocked==1,"Unexpected native head style totals"); long retained=0; for(Asset asset:assets){retained+=asset.bytes;require(retained<=EYE_LIMIT,"Head assets exceed pack limit");} require(retained==identity.retainedBytes,"PNG and palette byte sum differs from retainedAssetBytes"); require(retained+catalog.bytes<=PACK_LIMIT,"Head pack exceeds 32 MiB");
        // A final `verifyPack` confirms that nothing changed while the catalog was being parsed.
        Bundle bundle=new Bundle(root,catalog,palettes,groups,assets,forbiddenFiles); bundle.verifyPack(); return bundle; } catch(JSONException|CharacterCodingException e){throw new IOException("Malformed native head-overlay catalog",e);} catch(OutOfMemoryError e){throw new IOException("Insufficient memory reading native head pack",e);}
    }
    /**
     * Slots 1, 2, 5 and 8 are tinted; slots 0, 3, 6, 7 and 9 are detail; slot 4 is authored.
     */
    private static String expectedMode(int slot){return slot==1||slot==2||slot==5||slot==8?"tinted":(slot==0||slot==3||slot==6||slot==7||slot==9?"detail":"authored");}
    /**
     * Slots 1 and 2 use the hair palette and slots 5 and 8 the makeup palette; the other slots
     * have none.
     */
    private static String expectedPalette(int slot){return slot==1||slot==2?"hair":(slot==5||slot==8?"makeup":null);}
    /**
     * A missing or null label falls back to a one-based name, so nativeStyle 0 becomes "Estilo 1".
     */
    private static String entryLabel(JSONObject item,int nativeStyle)throws IOException,JSONException{return item.has("label") && !item.isNull("label")?string(item,"label"):"Estilo "+(nativeStyle+1);}
    /**
     * The path must be exactly `expectedPath`, so the catalog cannot point at other files. The
     * declared size and hash must match the snapshot, and the image must be `expectedSide` square.
     */
    private static Asset fixedImage(File root,JSONObject object,String expectedPath,int expectedSide) throws IOException,JSONException{expect(object,"path",expectedPath);long bytes=longInteger(object,"bytes");require(bytes>0&&bytes<=IMAGE_LIMIT,"Declared PNG size outside bounds");String sha=sha(string(object,"sha256"));Asset asset=snapshot(packFile(root,expectedPath),IMAGE_LIMIT);require(asset.bytes==bytes&&sha.equals(asset.sha256),"PNG size or SHA-256 mismatch: "+expectedPath);if(HypeTexdbAssets.dimensions(asset.file,expectedSide,expectedSide))asset.verify();else{checkPng(asset.file,expectedSide);decodeBounds(asset.file,expectedSide);asset.verify();}return asset;}
    /**
     * Splitting with limit -1 keeps trailing empty parts, so "a/" and "a//b" are rejected along
     * with "." and "..". The resolved file must lie strictly inside root.
     */
    private static File packFile(File root,String relative)throws IOException{require(relative!=null&&!relative.isEmpty()&&relative.indexOf('\\')<0&&relative.indexOf(':')<0&&!new File(relative).isAbsolute(),"Invalid pack-relative path");for(String part:relative.split("/",-1))require(!part.isEmpty()&&!".".equals(part)&&!"..".equals(part),"Invalid pack path component");File file=canonical(new File(root,relative));require(inside(file,root)&&!file.equals(root),"Pack path escapes folder");return file;}
    /**
     * When HypeTexdbAssets has a record for the file, its recorded size and hash are used;
     * otherwise the file is hashed at its current length, which must be positive.
     */
    private static Asset snapshot(File requested,int limit)throws IOException{File file=canonical(requested);HypeTexdbAssets retained=HypeTexdbAssets.forFile(file);HypeTexdbAssets.Asset asset=retained==null?null:retained.asset(file);if(asset!=null)return new Asset(file,asset.sourceBytes,asset.sourceSHA,limit);long bytes=file.length();return new Asset(file,bytes,hash(file,bytes,limit),limit);}
    /**
     * Relative paths resolve against the working directory. Any symlink or noncanonical part
     * anywhere in the path makes the canonical form differ, so the call fails.
     */
    private static File canonical(File file)throws IOException{require(file!=null,"Missing file path");File absolute=new File(file.getPath()).getAbsoluteFile();for(File part=absolute;part!=null;part=part.getParentFile())require(!".".equals(part.getName())&&!"..".equals(part.getName()),"Traversal components are not allowed");File value=absolute.getCanonicalFile();require(absolute.equals(value),"Symlinks or noncanonical paths are not allowed");return value;}
    /**
     * Walks up the parent chain; this works because both arguments are canonical.
     */
    private static boolean inside(File file,File root){for(File value=file;value!=null;value=value.getParentFile())if(value.equals(root))return true;return false;}
    private static MessageDigest digest()throws IOException{try{return MessageDigest.getInstance("SHA-256");}catch(NoSuchAlgorithmException error){throw new IOException("SHA-256 unavailable",error);}}
    /**
     * Each byte becomes two lowercase hex digits, high nibble first: 0xAB gives 171, so 171>>>4=10
     * gives 'a' and 171&15=11 gives 'b'.
     */
    private static String hex(byte[] digest){char[] out=new char[digest.length*2];char[] alphabet="0123456789abcdef".toCharArray();for(int i=0;i<digest.length;i++){int v=digest[i]&255;out[i*2]=alphabet[v>>>4];out[i*2+1]=alphabet[v&15];}return new String(out);}    
    /**
     * The file must have exactly the expected size before, during and after reading, and must
     * still be canonical afterwards. Any growth, shrinkage or path swap fails instead of returning
     * a hash.
     */
    private static String hash(File file,long expected,int limit)throws IOException{require(file.equals(canonical(file))&&file.isFile(),"Missing regular input: "+file);require(expected>0&&expected<=limit&&file.length()==expected,"Input size outside bounds: "+file.getName());MessageDigest md=digest();byte[] buffer=new byte[32768];long seen=0;try(FileInputStream in=new FileInputStream(file)){int n;while((n=in.read(buffer))!=-1){seen+=n;require(seen<=expected&&seen<=limit,"Input grew while hashing");md.update(buffer,0,n);}}require(seen==expected&&file.length()==expected&&file.equals(canonical(file)),"Input changed while hashing");return hex(md.digest());}
    /**
     * The int cast is within range because catalog size is capped at 256 KiB. The bytes read are
     * hashed again, so the parsed text is exactly what was verified.
     */
    private static byte[] readBytes(Asset asset)throws IOException{asset.verify();ByteArrayOutputStream output=new ByteArrayOutputStream((int)asset.bytes);try(FileInputStream in=new FileInputStream(asset.file)){byte[] buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1){require((long)output.size()+n<=asset.bytes,"Catalog grew while reading");output.write(buffer,0,n);}}byte[] value=output.toByteArray();require(value.length==asset.bytes&&asset.sha256.equals(hex(digest().digest(value))),"Catalog changed while reading");asset.verify();return value;}
    /**
     * Malformed or unmappable bytes throw CharacterCodingException rather than being replaced;
     * `read` reports this as a malformed catalog.
     */
    private static String utf8(byte[] bytes)throws CharacterCodingException{return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();}
    /**
     * When `HypeTexdbAssets.writeSource` returns true it produces the output and nothing else
     * runs. Otherwise the copy must be exactly `input.bytes` long and is synced to disk before
     * closing.
     */
    private static void copyBytes(Asset input,File output)throws IOException{if(HypeTexdbAssets.writeSource(input.file,output))return;try(FileInputStream in=new FileInputStream(input.file);FileOutputStream out=new FileOutputStream(output)){byte[] buffer=new byte[32768];long seen=0;int n;while((n=in.read(buffer))!=-1){seen+=n;require(seen<=input.bytes,"Base grew during copy");out.write(buffer,0,n);}require(seen==input.bytes,"Base changed during copy");out.getFD().sync();}}
    /**
     * 33 bytes = 8-byte signature + 4-byte length + "IHDR" + 13 data bytes + 4-byte CRC. The
     * header must give the expected width and height, bit depth 8, colour type 6 (RGBA),
     * compression and filter 0, and interlace 0 or 1.
     */
    private static void checkPng(File file,int expectedSide)throws IOException{if(HypeTexdbAssets.dimensions(file,expectedSide,expectedSide))return;byte[] h=new byte[33];try(FileInputStream in=new FileInputStream(file)){int offset=0;while(offset<33){int n=in.read(h,offset,33-offset);require(n>0,"Truncated PNG header: "+file.getName());offset+=n;}}byte[] signature={(byte)137,'P','N','G',13,10,26,10};for(int i=0;i<8;i++)require(h[i]==signature[i],"Input is not PNG: "+file.getName());require(bigEndianInt(h,8)==13&&h[12]=='I'&&h[13]=='H'&&h[14]=='D'&&h[15]=='R'&&bigEndianInt(h,16)==expectedSide&&bigEndianInt(h,20)==expectedSide&&h[24]==8&&h[25]==6&&h[26]==0&&h[27]==0&&(h[28]==0||h[28]==1),"Expected "+expectedSide+"x"+expectedSide+" RGBA8 PNG: "+file.getName());}
    /**
     * Reads four bytes as an unsigned-composed big-endian int; bytes 0,0,2,0 give 512.
     */
    private static int bigEndianInt(byte[] value,int offset){return ((value[offset]&255)<<24)|((value[offset+1]&255)<<16)|((value[offset+2]&255)<<8)|(value[offset+3]&255);}    
    /**
     * Reads only the header through BitmapFactory, so no pixels are allocated; decoding must
     * succeed, report the expected side, and report the type image/png.
     */
    private static void decodeBounds(File file,int expectedSide)throws IOException{if(HypeTexdbAssets.dimensions(file,expectedSide,expectedSide))return;BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeFile(file.getPath(),options);require(options.outWidth==expectedSide&&options.outHeight==expectedSide&&"image/png".equals(options.outMimeType),"Undecodable or incorrectly sized PNG: "+file.getName());}    
    /**
     * Every pixel of the base must have alpha 255.
     */
    private static void requireOpaqueBase(File file) throws IOException {
        decodeBounds(file, 512);
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // No density scaling and 32-bit ARGB, so the fallback decode returns 512x512 pixels
            // with the alpha in the top byte.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // `HypeTexdbAssets.sourceBitmap` is tried first; the options above apply only to the
            // BitmapFactory fallback.
            bitmap = HypeTexdbAssets.sourceBitmap(file, true);
            if (bitmap == null) bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            require(bitmap != null && bitmap.getWidth() == 512 && bitmap.getHeight() == 512, "Could not decode opaque head base");
            // One row buffer is reused, which avoids copying all 262,144 pixels at once.
            int[] row = new int[512];
            for (int y = 0; y < 512; y++) {
                bitmap.getPixels(row, 0, 512, 0, y, 512, 1);
                // Alpha is the top byte of an ARGB int: 0xFF102030 >>> 24 is 255, and any lower
                // alpha fails.
                for (int x = 0; x < 512; x++) require(row[x] >>> 24 == 255, "Head base must be fully opaque");
            }
        } finally {
            // Recycles whichever bitmap was decoded, even when the opacity check throws.
            if (bitmap != null) bitmap.recycle();
        }
    }
    /**
     * Numbers, booleans, null and the empty string are all rejected; a missing key throws a
     * JSONException.
     */
    private static String string(JSONObject o,String key)throws JSONException,IOException{Object value=o.get(key);require(value instanceof String&&!((String)value).isEmpty(),"Expected nonempty string: "+key);return (String)value;}
    private static void expect(JSONObject o,String key,String expected)throws JSONException,IOException{require(expected.equals(string(o,key)),"Unexpected catalog value: "+key);} 
    private static boolean bool(JSONObject o,String key)throws JSONException,IOException{Object value=o.get(key);require(value instanceof Boolean,"Expected JSON boolean: "+key);return (Boolean)value;}
    /**
     * Only values parsed as Integer or Long pass, so a value held as a Double or a String is
     * rejected even when it is numerically whole.
     */
    private static long jsonInteger(Object value,String name)throws IOException{require(value instanceof Integer||value instanceof Long,"Expected JSON integer: "+name);return ((Number)value).longValue();}    
    private static long longInteger(JSONObject o,String key)throws JSONException,IOException{return jsonInteger(o.get(key),key);} 
    /**
     * The range check runs before the cast, so a large Long fails instead of being truncated.
     */
    private static int integer(JSONObject o,String key)throws JSONException,IOException{long value=longInteger(o,key);require(value>=Integer.MIN_VALUE&&value<=Integer.MAX_VALUE,"Integer outside range: "+key);return (int)value;}
    /**
     * The pattern bars slashes and dots, so an id used in "overlays/<id>.png" always names a
     * single file directly in that folder.
     */
    private static String lowerIdentifier(String id)throws IOException{require(id!=null&&id.matches("[a-z0-9_]+"),"Invalid lowercase style id");return id;}
    /**
     * Exactly 64 lowercase hex digits, the same form `hex` produces, so hashes can be compared
     * with `equals`.
     */
    private static String sha(String value)throws IOException{require(value.matches("[0-9a-f]{64}"),"Invalid SHA-256");return value;}
    /**
     * Every validation failure in this code becomes an IOException carrying the given message.
     */
    private static void require(boolean ok,String message)throws IOException{if(!ok)throw new IOException(message);}
}
