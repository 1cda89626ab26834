/*
 * Declares the fixed set of tattoo composition identities for the female model and reads tattoo
 * bundles against them. Both readers pass the same seven identities to HypeTattooComposer.read.
 * readDevice also supplies shared runtime and object directories and, when it exists, attaches the
 * body atlas file named by the atlas hash.
 */
package com.zalvator.game.ui;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

public final class HypeFemaleTattooPilot {
	  /**
	   * Each Identity is a fixed record handed whole to HypeTattooComposer; the entries below
	   * differ from this one only in some fields, so a shared value must be edited in every
	   * identity that holds it.
	   */
	  private static final HypeTattooComposer.Identity IDENTITY =
		      new HypeTattooComposer.Identity(
		          "female",
		          "900a2b14a118dc93",
		          0x900A2B14A118DC93L,
		          "b39f3bef366f3334407ac2357261f3a200d4fe786eba13c3ab8845a6c77821b4",
	          60_745_738L,
	          446,
	          443,
	          442,
		          new int[] {242, 45, 82, 74},
		          "cab904fbf717c0374d1a3f9ec606312e8e5e6f91860b472a1435fc32216504fd",
	          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
	          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
	          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
	          HypeFemaleTattooPilot.ATLAS_BYTES);

	  /**
	   * Same as IDENTITY except for the fourth through ninth arguments: the hash string, the long,
	   * the three ints and the four-int array.
	   */
	  private static final HypeTattooComposer.Identity IDENTITY_480007 =
	      new HypeTattooComposer.Identity(
	          "female",
	          "900a2b14a118dc93",
	          0x900A2B14A118DC93L,
	          "05541d11b25234355097e82a802d0610745c93f00175e8c372fa4787d38b8139",
	          62_763_684L,
	          494,
	          491,
	          490,
	          new int[] {255, 54, 95, 87},
	          "cab904fbf717c0374d1a3f9ec606312e8e5e6f91860b472a1435fc32216504fd",
	          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
	          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
	          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
	          HypeFemaleTattooPilot.ATLAS_BYTES);

  /**
   * Same as IDENTITY except for the tenth argument, the hash right after the int array.
   */
  private static final HypeTattooComposer.Identity IDENTITY_537 =
      new HypeTattooComposer.Identity(
          "female",
          "900a2b14a118dc93",
          0x900A2B14A118DC93L,
          "b39f3bef366f3334407ac2357261f3a200d4fe786eba13c3ab8845a6c77821b4",
          60_745_738L,
          446,
          443,
          442,
          new int[] {242, 45, 82, 74},
          "e1eb8c1aef69220f9f7f94ab0f800cac8027d3e2f14b894b861ac7a512e5887e",
          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
	          HypeFemaleTattooPilot.ATLAS_BYTES);
	  /**
	   * Combines the changed fields of IDENTITY_480007 with the tenth argument of IDENTITY_537.
	   */
	  private static final HypeTattooComposer.Identity IDENTITY_480007_537 =
	      new HypeTattooComposer.Identity(
	          "female",
	          "900a2b14a118dc93",
	          0x900A2B14A118DC93L,
	          "05541d11b25234355097e82a802d0610745c93f00175e8c372fa4787d38b8139",
	          62_763_684L,
	          494,
	          491,
	          490,
	          new int[] {255, 54, 95, 87},
	          "e1eb8c1aef69220f9f7f94ab0f800cac8027d3e2f14b894b861ac7a512e5887e",
	          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
	          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
	          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
	          HypeFemaleTattooPilot.ATLAS_BYTES);

  /**
   * Shares the tenth argument with IDENTITY but has its own fourth through ninth arguments.
   */
  private static final HypeTattooComposer.Identity IDENTITY_540 =
      new HypeTattooComposer.Identity(
          "female",
          "900a2b14a118dc93",
          0x900A2B14A118DC93L,
          "d0c2374958cd2b95dfa1408160ef60e5f236d0b79e676e16d5cdcffbff72ce62",
          17_845_702L,
          201,
          197,
          197,
          new int[] {79, 48, 33, 37},
          "cab904fbf717c0374d1a3f9ec606312e8e5e6f91860b472a1435fc32216504fd",
          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
          HypeFemaleTattooPilot.ATLAS_BYTES);
  /**
   * Same as IDENTITY_540 except for a different tenth argument.
   */
  private static final HypeTattooComposer.Identity IDENTITY_540_557 =
      new HypeTattooComposer.Identity(
          "female",
          "900a2b14a118dc93",
          0x900A2B14A118DC93L,
          "d0c2374958cd2b95dfa1408160ef60e5f236d0b79e676e16d5cdcffbff72ce62",
          17_845_702L,
          201,
          197,
          197,
          new int[] {79, 48, 33, 37},
          "d769f63a8d3a17ff4d45186294756f59ea2932dfe175d2219f64593a9b0f2b31",
          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
          HypeFemaleTattooPilot.ATLAS_BYTES);
  /**
   * Same as IDENTITY_540 with the tenth argument taken from IDENTITY_537.
   */
  private static final HypeTattooComposer.Identity IDENTITY_540_537 =
      new HypeTattooComposer.Identity(
          "female",
          "900a2b14a118dc93",
          0x900A2B14A118DC93L,
          "d0c2374958cd2b95dfa1408160ef60e5f236d0b79e676e16d5cdcffbff72ce62",
          17_845_702L,
          201,
          197,
          197,
          new int[] {79, 48, 33, 37},
          "e1eb8c1aef69220f9f7f94ab0f800cac8027d3e2f14b894b861ac7a512e5887e",
          "1421277f123000a1e4c768106717bc128549b02ab480f48822d2c7b056033096",
          "914a3259d6474af13a90f01e2f24cc4c3e99226c566c64ad29985bcb72666a28",
          "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0",
          HypeFemaleTattooPilot.ATLAS_BYTES);

	  /**
	   * Equals the fourteenth argument of every identity above; readDevice uses it to name the
	   * body atlas object file.
	   */
	  public static final String ATLAS_SHA =
	      "b5c856424eecc24ce690b0bdcdd3271e44e3ebbe84bd61d1991ab246189d95e0";
  /**
   * Equals the final argument of every identity, so the two must change together.
   */
  public static final int ATLAS_BYTES = 265_688;

	  /**
	   * The single list passed to both readers, in this order; an identity left out of it is never
	   * offered to HypeTattooComposer.read.
	   */
	  private static final HypeTattooComposer.Identity[] IDENTITIES = {
	      IDENTITY_540,
	      IDENTITY,
	      IDENTITY_480007,
	      IDENTITY_537,
	      IDENTITY_480007_537,
	      IDENTITY_540_557,
	      IDENTITY_540_537
	  };

  private HypeFemaleTattooPilot() {}

  /**
   * Reads from root with no shared directories; the result and any exception come straight from
   * HypeTattooComposer.read.
   */
  public static HypeTattooComposer.Bundle read(File root) throws IOException, JSONException {
    return HypeTattooComposer.read(root, IDENTITIES, null);
  }

  public static HypeTattooComposer.Bundle readDevice(File device) throws IOException, JSONException {
    // Shared runtime and object directories both sit under the device directory.
    HypeTattooComposer.Shared shared =
        new HypeTattooComposer.Shared(
            new File(device, "tattoo-runtime"), new File(device, "female-skin-assets/objects"));
    HypeTattooComposer.Bundle bundle =
        HypeTattooComposer.read(new File(device, "female-tattoo-runtime"), IDENTITIES, shared);
    // A null bundle from read is returned as null without looking for the atlas.
    if (bundle == null) return null;
    // The atlas file is the atlas hash plus .bin, inside the same objects directory given to
    // Shared.
    File body = new File(device, "female-skin-assets/objects/" + ATLAS_SHA + ".bin");
    // When the atlas file exists, its canonical file is attached through withBodyAtlas; otherwise
    // the bundle is returned unchanged.
    return body.isFile() ? bundle.withBodyAtlas(body.getCanonicalFile()) : bundle;
  }
}
