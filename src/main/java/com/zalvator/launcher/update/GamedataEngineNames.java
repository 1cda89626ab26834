/*
 * Holds a fixed lookup table that turns the lower-case key of a gamedata file into the relative
 * path, with the exact letter case, under which that file must be written.
 * GamedataPaths.destination normalizes an incoming path with GamedataPaths.key and then asks this
 * table. A key found here is replaced by its cased path, and any other key is used as it stands,
 * in lower case. The table is filled once in the static initializer and then wrapped read-only, so
 * all later reads share one map that nothing can change after class loading.
 */
package com.zalvator.launcher.update;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Has no instances or methods, only the shared table, and being package-private it is read only
 * from this package.
 */
final class GamedataEngineNames {
    // Lower-case gamedata key -> path with the letter case the engine expects on disk.
    static final Map<String, String> PATHS;

    static {
        // Entries go into a plain HashMap first and are wrapped at the end. Each key must already
        // be in the exact form GamedataPaths.key returns: lower case, forward slashes, no leading
        // slash, no empty, '.' or '..' segment and no colon. A key in any other form can never be
        // looked up. Each value keeps the key's path and differs only in letter case, so mapping
        // never moves a file to another folder. Putting the same key twice silently keeps only the
        // last value.
        Map <String, String> paths = new HashMap<>();
        // Audio configuration files keep the directory in lower case and case only the file name.
        // For example, "audio/config/banklkup.dat" yields "audio/config/BankLkup.dat", which
        // destination then resolves as new File(root, that path).
        paths.put("audio/config/audioeventhistory.txt", "audio/config/AudioEventHistory.txt");
        paths.put("audio/config/banklkup.dat", "audio/config/BankLkup.dat");
        paths.put("audio/config/bankslot.dat", "audio/config/BankSlot.dat");
        paths.put("audio/config/eventvol.dat", "audio/config/EventVol.dat");
        paths.put("audio/config/pakfiles.dat", "audio/config/PakFiles.dat");
        // Case is not uniform within one folder: this name and TRKHEAD.DAT are wholly upper case,
        // extension included, while their neighbours use mixed case. So each entry has to be
        // written out rather than derived from a rule.
        paths.put("audio/config/soundinf.dat", "audio/config/SOUNDINF.DAT");
        paths.put("audio/config/strmpaks.dat", "audio/config/StrmPaks.dat");
        paths.put("audio/config/traklkup.dat", "audio/config/TrakLkup.dat");
        paths.put("audio/config/trkhead.dat", "audio/config/TRKHEAD.DAT");
        // From here the folder names themselves change case (SFX, STREAMS). A file arriving as
        // "Audio\SFX\feet.osw" becomes key "audio/sfx/feet.osw" and is written to
        // "audio/SFX/FEET.osw". Every .osw entry is paired with its .osw.idx entry; adding one
        // without the other would leave the unlisted half in lower case.
        paths.put("audio/sfx/feet.osw", "audio/SFX/FEET.osw");
        paths.put("audio/sfx/feet.osw.idx", "audio/SFX/FEET.osw.idx");
        paths.put("audio/sfx/genrl.osw", "audio/SFX/GENRL.osw");
        paths.put("audio/sfx/genrl.osw.idx", "audio/SFX/GENRL.osw.idx");
        paths.put("audio/sfx/hypesfx.osw", "audio/SFX/HYPESFX.osw");
        paths.put("audio/sfx/hypesfx.osw.idx", "audio/SFX/HYPESFX.osw.idx");
        paths.put("audio/sfx/pain_a.osw", "audio/SFX/PAIN_A.osw");
        paths.put("audio/sfx/pain_a.osw.idx", "audio/SFX/PAIN_A.osw.idx");
        paths.put("audio/streams/aa.osw", "audio/STREAMS/AA.osw");
        paths.put("audio/streams/aa.osw.idx", "audio/STREAMS/AA.osw.idx");
        // This name has no extension and keeps its lower-case base name; only the folder is
        // upper-cased.
        paths.put("audio/streams/aambient", "audio/STREAMS/aambient");
        paths.put("audio/streams/adverts.osw", "audio/STREAMS/ADVERTS.osw");
        paths.put("audio/streams/adverts.osw.idx", "audio/STREAMS/ADVERTS.osw.idx");
        paths.put("audio/streams/ambience.osw", "audio/STREAMS/AMBIENCE.osw");
        paths.put("audio/streams/ambience.osw.idx", "audio/STREAMS/AMBIENCE.osw.idx");
        paths.put("audio/streams/beats.osw", "audio/STREAMS/BEATS.osw");
        paths.put("audio/streams/beats.osw.idx", "audio/STREAMS/BEATS.osw.idx");
        paths.put("audio/streams/ch.osw", "audio/STREAMS/CH.osw");
        paths.put("audio/streams/ch.osw.idx", "audio/STREAMS/CH.osw.idx");
        paths.put("audio/streams/co.osw", "audio/STREAMS/CO.osw");
        paths.put("audio/streams/co.osw.idx", "audio/STREAMS/CO.osw.idx");
        paths.put("audio/streams/cr.osw", "audio/STREAMS/CR.osw");
        paths.put("audio/streams/cr.osw.idx", "audio/STREAMS/CR.osw.idx");
        paths.put("audio/streams/cutscene.osw", "audio/STREAMS/CUTSCENE.osw");
        paths.put("audio/streams/cutscene.osw.idx", "audio/STREAMS/CUTSCENE.osw.idx");
        paths.put("audio/streams/ds.osw", "audio/STREAMS/DS.osw");
        paths.put("audio/streams/ds.osw.idx", "audio/STREAMS/DS.osw.idx");
        paths.put("audio/streams/hc.osw", "audio/STREAMS/HC.osw");
        paths.put("audio/streams/hc.osw.idx", "audio/STREAMS/HC.osw.idx");
        paths.put("audio/streams/mh.osw", "audio/STREAMS/MH.osw");
        paths.put("audio/streams/mh.osw.idx", "audio/STREAMS/MH.osw.idx");
        paths.put("audio/streams/mr.osw", "audio/STREAMS/MR.osw");
        paths.put("audio/streams/mr.osw.idx", "audio/STREAMS/MR.osw.idx");
        paths.put("audio/streams/nj.osw", "audio/STREAMS/NJ.osw");
        paths.put("audio/streams/nj.osw.idx", "audio/STREAMS/NJ.osw.idx");
        paths.put("audio/streams/re.osw", "audio/STREAMS/RE.osw");
        paths.put("audio/streams/re.osw.idx", "audio/STREAMS/RE.osw.idx");
        paths.put("audio/streams/rg.osw", "audio/STREAMS/RG.osw");
        paths.put("audio/streams/rg.osw.idx", "audio/STREAMS/RG.osw.idx");
        paths.put("audio/streams/tk.osw", "audio/STREAMS/TK.osw");
        paths.put("audio/streams/tk.osw.idx", "audio/STREAMS/TK.osw.idx");
        // Map placement files keep directory and base name in lower case, and only the .ipl
        // extension becomes .IPL. For example, "data/maps/zoo_int/zoo_int.ipl" maps to
        // "data/maps/zoo_int/zoo_int.IPL".
        paths.put("data/maps/bank_int/bank_int.ipl", "data/maps/bank_int/bank_int.IPL");
        paths.put("data/maps/carmkt_int/carmkt_int.ipl", "data/maps/carmkt_int/carmkt_int.IPL");
        paths.put("data/maps/casino_int/casino_int.ipl", "data/maps/casino_int/casino_int.IPL");
        paths.put("data/maps/datacenter_int/datacenter_int.ipl", "data/maps/datacenter_int/datacenter_int.IPL");
        paths.put("data/maps/factory_int/factory_int.ipl", "data/maps/factory_int/factory_int.IPL");
        paths.put("data/maps/favelas/cracolandia.ipl", "data/maps/favelas/cracolandia.IPL");
        paths.put("data/maps/favelas/favelas.ipl", "data/maps/favelas/favelas.IPL");
        paths.put("data/maps/gym_int/gym_int.ipl", "data/maps/gym_int/gym_int.IPL");
        paths.put("data/maps/housebam_int/housebam_int.ipl", "data/maps/housebam_int/housebam_int.IPL");
        paths.put("data/maps/hype_casas_int/hype_casas_int.ipl", "data/maps/hype_casas_int/hype_casas_int.IPL");
        paths.put("data/maps/hype_cm/hype_cm.ipl", "data/maps/hype_cm/hype_cm.IPL");
        paths.put("data/maps/hype_cm_env/hype_cm_env.ipl", "data/maps/hype_cm_env/hype_cm_env.IPL");
        paths.put("data/maps/hype_services/banco.ipl", "data/maps/hype_services/banco.IPL");
        paths.put("data/maps/hype_services/barbearia_ls.ipl", "data/maps/hype_services/barbearia_ls.IPL");
        paths.put("data/maps/hype_services/binco_ganton.ipl", "data/maps/hype_services/binco_ganton.IPL");
        paths.put("data/maps/hype_services/binco_ls.ipl", "data/maps/hype_services/binco_ls.IPL");
        paths.put("data/maps/hype_services/binco_lv.ipl", "data/maps/hype_services/binco_lv.IPL");
        paths.put("data/maps/hype_services/binco_sf.ipl", "data/maps/hype_services/binco_sf.IPL");
        paths.put("data/maps/hype_services/boate_sf.ipl", "data/maps/hype_services/boate_sf.IPL");
        paths.put("data/maps/hype_services/bope.ipl", "data/maps/hype_services/bope.IPL");
        paths.put("data/maps/hype_services/chq.ipl", "data/maps/hype_services/chq.IPL");
        paths.put("data/maps/hype_services/chq_brewery.ipl", "data/maps/hype_services/chq_brewery.IPL");
        paths.put("data/maps/hype_services/classrp_alhambra.ipl", "data/maps/hype_services/classrp_alhambra.IPL");
        paths.put("data/maps/hype_services/classrp_burger_shot.ipl", "data/maps/hype_services/classrp_burger_shot.IPL");
        paths.put("data/maps/hype_services/classrp_cityhall.ipl", "data/maps/hype_services/classrp_cityhall.IPL");
        paths.put("data/maps/hype_services/classrp_cluckin_bell.ipl", "data/maps/hype_services/classrp_cluckin_bell.IPL");
        paths.put("data/maps/hype_services/classrp_concessionaria_fora_grove.ipl", "data/maps/hype_services/classrp_concessionaria_fora_grove.IPL");
        paths.put("data/maps/hype_services/classrp_dp_station_ls.ipl", "data/maps/hype_services/classrp_dp_station_ls.IPL");
        paths.put("data/maps/hype_services/classrp_pizzaria.ipl", "data/maps/hype_services/classrp_pizzaria.IPL");
        paths.put("data/maps/hype_services/classrp_tunel_ls_lv.ipl", "data/maps/hype_services/classrp_tunel_ls_lv.IPL");
        // These _scaled entries are separate keys from the unscaled names above. Each needs its
        // own line, since lookup is by the whole path and never by prefix.
        paths.put("data/maps/hype_services/classrp_burger_shot_scaled.ipl", "data/maps/hype_services/classrp_burger_shot_scaled.IPL");
        paths.put("data/maps/hype_services/classrp_pizzaria_scaled.ipl", "data/maps/hype_services/classrp_pizzaria_scaled.IPL");
        paths.put("data/maps/hype_services/classrp_tunel_ls_lv_scaled.ipl", "data/maps/hype_services/classrp_tunel_ls_lv_scaled.IPL");
        paths.put("data/maps/hype_services/concessionaria.ipl", "data/maps/hype_services/concessionaria.IPL");
        paths.put("data/maps/hype_services/dp.ipl", "data/maps/hype_services/dp.IPL");
        paths.put("data/maps/hype_services/eletricista.ipl", "data/maps/hype_services/eletricista.IPL");
        paths.put("data/maps/hype_services/hospital.ipl", "data/maps/hype_services/hospital.IPL");
        paths.put("data/maps/hype_services/loja247.ipl", "data/maps/hype_services/loja247.IPL");
        paths.put("data/maps/hype_services/loja247_ganton.ipl", "data/maps/hype_services/loja247_ganton.IPL");
        paths.put("data/maps/hype_services/loja247_ls_marina.ipl", "data/maps/hype_services/loja247_ls_marina.IPL");
        paths.put("data/maps/hype_services/loja247_ls_market.ipl", "data/maps/hype_services/loja247_ls_market.IPL");
        paths.put("data/maps/hype_services/loja247_ls_mulholland.ipl", "data/maps/hype_services/loja247_ls_mulholland.IPL");
        paths.put("data/maps/hype_services/loja247_ls_rodeo.ipl", "data/maps/hype_services/loja247_ls_rodeo.IPL");
        paths.put("data/maps/hype_services/loja247_ls_verona.ipl", "data/maps/hype_services/loja247_ls_verona.IPL");
        paths.put("data/maps/hype_services/loja247_lv_creek.ipl", "data/maps/hype_services/loja247_lv_creek.IPL");
        paths.put("data/maps/hype_services/loja247_lv_emerald.ipl", "data/maps/hype_services/loja247_lv_emerald.IPL");
        paths.put("data/maps/hype_services/loja247_lv_pilson.ipl", "data/maps/hype_services/loja247_lv_pilson.IPL");
        paths.put("data/maps/hype_services/loja247_lv_redsands.ipl", "data/maps/hype_services/loja247_lv_redsands.IPL");
        paths.put("data/maps/hype_services/loja247_sf_esplanade.ipl", "data/maps/hype_services/loja247_sf_esplanade.IPL");
        paths.put("data/maps/hype_services/loja247_sf_fortcarson.ipl", "data/maps/hype_services/loja247_sf_fortcarson.IPL");
        paths.put("data/maps/hype_services/loja247_sf_juniper.ipl", "data/maps/hype_services/loja247_sf_juniper.IPL");
        paths.put("data/maps/hype_services/loja247_sf_palisades.ipl", "data/maps/hype_services/loja247_sf_palisades.IPL");
        paths.put("data/maps/hype_services/loja247_sf_paradiso.ipl", "data/maps/hype_services/loja247_sf_paradiso.IPL");
        paths.put("data/maps/hype_services/mecanica_lv.ipl", "data/maps/hype_services/mecanica_lv.IPL");
        paths.put("data/maps/hype_services/mecanica_sf.ipl", "data/maps/hype_services/mecanica_sf.IPL");
        paths.put("data/maps/hype_services/parking.ipl", "data/maps/hype_services/parking.IPL");
        paths.put("data/maps/hype_services/pc_centro.ipl", "data/maps/hype_services/pc_centro.IPL");
        paths.put("data/maps/hype_services/pizzaria.ipl", "data/maps/hype_services/pizzaria.IPL");
        paths.put("data/maps/hype_services/pm_east_ls.ipl", "data/maps/hype_services/pm_east_ls.IPL");
        paths.put("data/maps/hype_services/pm_east_shell.ipl", "data/maps/hype_services/pm_east_shell.IPL");
        paths.put("data/maps/hype_services/praca.ipl", "data/maps/hype_services/praca.IPL");
        paths.put("data/maps/hype_services/prefeitura.ipl", "data/maps/hype_services/prefeitura.IPL");
        paths.put("data/maps/hype_services/prf.ipl", "data/maps/hype_services/prf.IPL");
        paths.put("data/maps/hype_services/prf_terrain.ipl", "data/maps/hype_services/prf_terrain.IPL");
        paths.put("data/maps/hype_services/prisao.ipl", "data/maps/hype_services/prisao.IPL");
        paths.put("data/maps/hype_services/serraria.ipl", "data/maps/hype_services/serraria.IPL");
        paths.put("data/maps/hypetwn_int/hypetwn_int.ipl", "data/maps/hypetwn_int/hypetwn_int.IPL");
        paths.put("data/maps/legisq/legisq.ipl", "data/maps/legisq/legisq.IPL");
        paths.put("data/maps/lux_env/lux_env.ipl", "data/maps/lux_env/lux_env.IPL");
        paths.put("data/maps/lux_village/lux_village.ipl", "data/maps/lux_village/lux_village.IPL");
        paths.put("data/maps/maison_int/maison_int.ipl", "data/maps/maison_int/maison_int.IPL");
        paths.put("data/maps/mall_int/mall_int.ipl", "data/maps/mall_int/mall_int.IPL");
        paths.put("data/maps/map_loc/map_loc.ipl", "data/maps/map_loc/map_loc.IPL");
        // Here the file name differs from its folder name, unlike most entries in this group; the
        // mapping still touches only the extension.
        paths.put("data/maps/prefeitura/exterior.ipl", "data/maps/prefeitura/exterior.IPL");
        paths.put("data/maps/scifi_int/scifi_int.ipl", "data/maps/scifi_int/scifi_int.IPL");
        paths.put("data/maps/sf_carmkt/sf_carmkt.ipl", "data/maps/sf_carmkt/sf_carmkt.IPL");
        paths.put("data/maps/tiro_int/tiro_int.ipl", "data/maps/tiro_int/tiro_int.IPL");
        paths.put("data/maps/tunsalon_int/tunsalon_int.ipl", "data/maps/tunsalon_int/tunsalon_int.IPL");
        paths.put("data/maps/zoo_int/zoo_int.ipl", "data/maps/zoo_int/zoo_int.IPL");
        // Fonts appear in two places, this top-level fonts folder and SAMP/fonts below, each with
        // its own key. A font added to one folder is not covered by the other folder's entry.
        paths.put("fonts/geometria-bold.ttf", "fonts/Geometria-Bold.ttf");
        paths.put("fonts/geometria-medium.ttf", "fonts/Geometria-Medium.ttf");
        // This file sits at the root of the gamedata folder, so the key has no slash. Because
        // index keys top-level files by their bare lower-cased name, this entry matches such a
        // file whatever its on-disk case.
        paths.put("gtasasf10.b", "GTASAsf10.b");
        // The whole samp folder is written as SAMP, but every file beneath it needs its own entry.
        // A missing entry leaves both folder and name in lower case, so an unlisted "samp/x.ide"
        // would be written to "samp/x.ide".
        paths.put("samp/accessorios.ide", "SAMP/accessorios.ide");
        paths.put("samp/character.ide", "SAMP/character.ide");
        // Spaces are kept as they are in both key and value. key() neither rejects nor trims them,
        // so the stored key must contain the same space.
        paths.put("samp/fonts/arial bold.ttf", "SAMP/fonts/Arial Bold.ttf");
        // Names that differ only by space, hyphen or underscore, such as arial-b, arial_bold and
        // arial bold, are distinct keys and map to distinct files.
        paths.put("samp/fonts/arial-b.ttf", "SAMP/fonts/arial-b.ttf");
        paths.put("samp/fonts/arial.ttf", "SAMP/fonts/arial.ttf");
        paths.put("samp/fonts/arial1.ttf", "SAMP/fonts/arial1.ttf");
        paths.put("samp/fonts/arial_bold.ttf", "SAMP/fonts/arial_bold.ttf");
        paths.put("samp/fonts/fa-solid-900.ttf", "SAMP/fonts/fa-solid-900.ttf");
        paths.put("samp/fonts/flame_speed.ttf", "SAMP/fonts/flame_speed.ttf");
        paths.put("samp/fonts/geometria-bold.ttf", "SAMP/fonts/Geometria-Bold.ttf");
        paths.put("samp/fonts/geometria-medium.ttf", "SAMP/fonts/Geometria-Medium.ttf");
        paths.put("samp/fonts/georgia.ttf", "SAMP/fonts/georgia.ttf");
        // gtaweap3 and gtaweapon3 are different keys, and only the longer name gets an upper-case
        // base name.
        paths.put("samp/fonts/gtaweap3.ttf", "SAMP/fonts/gtaweap3.ttf");
        paths.put("samp/fonts/gtaweapon3.ttf", "SAMP/fonts/GTAWEAPON3.ttf");
        paths.put("samp/fonts/impact.ttf", "SAMP/fonts/impact.ttf");
        paths.put("samp/fonts/montserrat bold.ttf", "SAMP/fonts/Montserrat Bold.ttf");
        paths.put("samp/fonts/montserrat extrabold.ttf", "SAMP/fonts/Montserrat ExtraBold.ttf");
        paths.put("samp/fonts/palatino_linotype.ttf", "SAMP/fonts/palatino_linotype.ttf");
        paths.put("samp/fonts/panton-bold.otf", "SAMP/fonts/panton-bold.otf");
        paths.put("samp/fonts/quartz_ms.ttf", "SAMP/fonts/quartz_ms.ttf");
        paths.put("samp/fonts/sampaux3.ttf", "SAMP/fonts/sampaux3.ttf");
        // The .ttfg extension is taken literally. Lookup compares the full string, so it never
        // matches the .ttf entry above.
        paths.put("samp/fonts/sampaux3.ttfg", "SAMP/fonts/sampaux3.ttfg");
        paths.put("samp/fonts/segoe_print.ttf", "SAMP/fonts/segoe_print.ttf");
        paths.put("samp/fonts/segoe_script.ttf", "SAMP/fonts/segoe_script.ttf");
        paths.put("samp/fonts/segoeui.ttf", "SAMP/fonts/segoeui.ttf");
        paths.put("samp/fonts/tahoma.ttf", "SAMP/fonts/tahoma.ttf");
        paths.put("samp/fonts/webdings.ttf", "SAMP/fonts/webdings.ttf");
        paths.put("samp/fonts/wingding.ttf", "SAMP/fonts/wingding.ttf");
        paths.put("samp/gta.dat", "SAMP/gta.dat");
        paths.put("samp/handling.cfg", "SAMP/handling.cfg");
        // This nested folder inside SAMP is upper-cased as well, while the .col extension stays
        // lower case.
        paths.put("samp/hypecol/hypemaps.col", "SAMP/HYPECOL/HYPEMAPS.col");
        paths.put("samp/main.scm", "SAMP/main.scm");
        paths.put("samp/peds.ide", "SAMP/peds.ide");
        paths.put("samp/plates/ru_font.ttf", "SAMP/plates/ru_font.ttf");
        paths.put("samp/plates/ua_font.ttf", "SAMP/plates/ua_font.ttf");
        paths.put("samp/samp.ide", "SAMP/SAMP.ide");
        paths.put("samp/script.img", "SAMP/script.img");
        // Camel case inside a name, as in vehicleAudioSettings, cannot be derived from the
        // lower-case key by upper-casing whole segments, so it is spelled out here.
        paths.put("samp/vehicleaudiosettings.cfg", "SAMP/vehicleAudioSettings.cfg");
        paths.put("samp/vehicles.ide", "SAMP/vehicles.ide");
        paths.put("samp/weapon.dat", "SAMP/WEAPON.dat");
        // Texture archives keep the folder in lower case, while the name and the .img extension
        // are both upper case.
        paths.put("texdb/accessories.img", "texdb/ACCESSORIES.IMG");
        paths.put("texdb/hypeserv.img", "texdb/HYPESERV.IMG");
        paths.put("texdb/hypetaser.img", "texdb/HYPETASER.IMG");
        paths.put("texdb/hypetrees.img", "texdb/HYPETREES.IMG");
        paths.put("texdb/hypeworld.img", "texdb/HYPEWORLD.IMG");
        paths.put("texdb/peds_1.img", "texdb/PEDS_1.IMG");
        paths.put("texdb/tuning.img", "texdb/TUNING.IMG");
        paths.put("texdb/vehs_1.img", "texdb/VEHS_1.IMG");
        paths.put("texdb/vehs_2.img", "texdb/VEHS_2.IMG");
        paths.put("texdb/vehs_3.img", "texdb/VEHS_3.IMG");
        paths.put("texdb/vehs_4.img", "texdb/VEHS_4.IMG");
        paths.put("texdb/vehs_5.img", "texdb/VEHS_5.IMG");
        paths.put("texdb/vehs_6.img", "texdb/VEHS_6.IMG");
        paths.put("texdb/vehs_7.img", "texdb/VEHS_7.IMG");
        // Only the font base names are cased here; the textures/fonts folders and the .met and
        // .png extensions stay lower case.
        paths.put("textures/fonts/japanesefont.met", "textures/fonts/JapaneseFont.met");
        paths.put("textures/fonts/japanesefont.png", "textures/fonts/JapaneseFont.png");
        paths.put("textures/fonts/russianfont.met", "textures/fonts/RussianFont.met");
        paths.put("textures/fonts/russianfont.png", "textures/fonts/RussianFont.png");

        // Wrapping makes PATHS read-only, so put or remove on it throws
        // UnsupportedOperationException. The local HashMap is referenced nowhere else after this,
        // so the table cannot change once class initialization ends.
        PATHS = Collections.unmodifiableMap(paths);
    }
}
