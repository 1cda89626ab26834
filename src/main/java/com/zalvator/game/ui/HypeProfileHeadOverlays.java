/*
 * Maps a native gender, family and material triple onto one of two fixed head profiles, then
 * checks saved head selections against that profile before composing an overlay output. Callers
 * first get a Profile from fromValidatedNativeFamily. composeCandidate then rechecks the catalog
 * hash and the eye/frame pair before it reads any file. Female profiles go to
 * HypeFemaleHeadOverlayPilot, and male profiles go to a HypeNativeHeadOverlayPack bundle that also
 * receives the eye file and frame.
 */
package com.zalvator.game.ui;

/** Profile-specific routing for validated native head-overlay families.
 *
 * This is deliberately not a universal head extractor: only the male and female profiles below are accepted.
 */
public final class HypeProfileHeadOverlays {
    public static final class Profile {
        public final int gender;
        public final String family;
        public final String material;
        public final String catalogSha;
        /**
         * The constructor is private, so MALE and FEMALE are the only instances, and the identity
         * checks below can stand in for equality.
         */
        private Profile(int gender,String family,String material,String catalogSha){
            this.gender=gender;
            this.family=family;
            this.material=material;
            this.catalogSha=catalogSha;
        }
        /**
         * True only for the gender-0 profile, which matches validateSavedSelection refusing any
         * eye mapping on the female profile.
         */
        public boolean supportsEyeAtlas(){return gender==0;}
    }
    private static final Profile MALE=new Profile(
        0,
        "7cf3323c7caae4e9",
        "av_m_head",
        "b9f7f33010ce40161eb81d7629eb0cef68e991adfe64e289126bb0ed01db59bd");
    private static final Profile FEMALE=new Profile(
        1,
        "900a2b14a118dc93",
        "av_f_head",
        "299128d16de71e0fc0047c1f1f757cb8b6ae4d97bf0c2c04659ac649cb767b13");
    private HypeProfileHeadOverlays(){}

    /** Reconstruct the reviewed profile from native pack metadata; any unknown gender or mismatched family/material
     * fails.
     */
    public static Profile fromValidatedNativeFamily(int gender,String family,String material) throws java.io.IOException{
        // Genders other than 0 and 1 map to null and fail the check below; family and material
        // must then match exactly, case included.
        Profile p=gender==0?MALE:
            gender==1?FEMALE:null;
        if(p==null||!p.family.equals(family)||!p.material.equals(material))
            throw new java.io.IOException("Unsupported or mismatched validated head profile");
        return p;
    }

    /** Revalidate a persisted native head selection against its profile catalog. Female selections must not carry an
     * eye mapping or frame.
     */
    public static void validateSavedSelection(Profile profile,String catalogSha,java.io.File eye,
        int frame)throws java.io.IOException{
        // The identity comparison rejects null and any Profile other than the two constants; the
        // hash is compared case-insensitively, so upper- and lower-case hex both pass.
        if((profile!=MALE&&profile!=FEMALE)||!profile.catalogSha.equalsIgnoreCase(catalogSha))
            throw new java.io.IOException("Head selection catalog belongs to another profile");
        // A frame of -1 means no frame, and anything lower is rejected for either profile; a
        // female selection must have both no eye file and frame -1.
        if(frame<-1||(profile==FEMALE&&(eye!=null||frame!=-1)))
            throw new java.io.IOException("Female eye mapping is not validated for this pilot");
    }

    /** Route the raw overlay and immutable-base inputs to the packer for this profile. The eye policy remains in
     * {@link #validateSavedSelection}. */
    public static void composeCandidate(Profile profile,String catalogSha,java.io.File rawPack,java.io.File base,
        java.util.List<HypeNativeHeadOverlayPack.Selection> selections,java.io.File expectedEye,int expectedFrame,
        java.io.File output)throws java.io.IOException{
        // Validation runs before any file is touched, so a mismatched selection fails without
        // creating output.
        validateSavedSelection(profile,catalogSha,expectedEye,expectedFrame);
        if(output==null||output.exists())throw new java.io.IOException(
            "Head overlay output must be a new unpublished candidate");
        if(base==null)throw new java.io.IOException("Missing immutable head base");
        java.io.File immutableBase=base.getCanonicalFile();
        // Female composition never receives expectedEye or expectedFrame, which the check above
        // has already forced to null and -1.
        if(profile==FEMALE){HypeFemaleHeadOverlayPilot.compose(rawPack,immutableBase,selections,output);return;}
        HypeNativeHeadOverlayPack.Bundle pack=HypeNativeHeadOverlayPack.read(rawPack);
        if(pack==null)throw new java.io.IOException("Explicit male head overlay pack missing");
        pack.compose(immutableBase,selections,expectedEye,expectedFrame,output);
    }
}
