/*
 * Loads and holds the game's bitmaps in static fields: card faces per suit and rank, deck preview
 * faces, card backs, back textures, the table background and the highlight and shadow overlays.
 * reloadImages builds a throwaway instance whose constructor clears and refills these fields in a
 * fixed order: deck faces, fixed base faces, deck previews, back textures, table background, then
 * overlays. Built-in resources go through replaceBitmap, which recycles the old bitmap and decodes
 * the new one, and once decodeResource reports an out-of-memory error the shared oomReported flag
 * makes later replaceBitmap calls return null until loadDecks clears it. Downloaded decks are read
 * from per-deck storage folders as encrypted files and decrypted with an AES key that initKey
 * derives once. Custom wallpapers come from a saved private copy or from a picture Uri, which
 * decodeUri decodes with a power-of-two sample size.
 */
package com.aldebex.sol3dtabpro.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.aldebex.sol3dtabpro.Common;
import com.aldebex.sol3dtabpro.Downloader;
import com.aldebex.sol3dtabpro.R;
import com.aldebex.sol3dtabpro.database.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ImageCache
{
    /**
     * Row count of cardFaces; the deck loaders fill row 0 from s resources, row 1 from c, row 2
     * from d and row 3 from h.
     */
    private final static int suits = 4;
    /**
     * Column count of cardFaces: columns 0 to 12 hold the 13 faces from the deck loaders, and
     * columns 13 and 14 hold the fixed base images set by the constructor.
     */
    private final static int ranks = 15;
    
	/**
	 * Indexed as [suit][rank]. A null entry means that face is not loaded, which happens after an
	 * out-of-memory error or a failed download-deck file.
	 */
	public  final static Bitmap	cardFaces[][] = new Bitmap[suits][ranks];
	
	public  static Bitmap	deck0Face	= null;	// full size deck graphics - high-res
	public  static Bitmap	deck1Face	= null;	// full size deck graphics - large print
	public  static Bitmap	deck2Face	= null;	// original deck graphics
	public  static Bitmap	faceBitmap	= null;	// download deck
	
    /**
     * Back image cached for the download deck named in backKey. getBack returns it unchanged while
     * that name still matches the current download deck.
     */
    private static Bitmap   backBitmap  = null;
    /**
     * Second back image of the same download deck, loaded from backopt.e next to back.e.
     */
    public  static Bitmap   backOptBitmap = null;
    /**
     * Name of the download deck whose backs are cached. getBack clears it when loading fails so
     * that the next call tries again.
     */
    private static String 	backKey		= "";

	/**
	 * Slots 0 to 16 hold built-in back textures; slot 17 holds either the user's custom back or
	 * the built-in frame.
	 */
	public  final static Bitmap	backgrounds[] = new Bitmap[18];

	
    /**
     * Set by loadBackground for textures 0 to 11, or by loadCustomWallpaper when the texture is
     * 12.
     */
    public  static Bitmap 	tableBackground	= null;
    
    public  static Bitmap 	highlight		= null;
    public  static Bitmap 	shadow			= null;

    /**
     * True only when custom_back.png was read and decoded into backgrounds[17] during the last
     * reload.
     */
    public	static Boolean 	customBackFound		= false;

    
    /**
     * When true, decodeUri starts its width search at 2 instead of 128 and PNG-encodes each
     * decoded picture inside its retry block.
     */
    private final static boolean  BILINEAR     = true;	// re-encode the decoded wallpaper as PNG

    
    /**
     * Loads all the images from the specified resources.
     */
    public static void reloadImages()
    {
    	// Recreate all the images
    	reloadInProgress = true;
    	// Runs before the constructor so bitmaps released earlier can be reclaimed before the new
    	// set is decoded; reloadInProgress keeps loadDecks from saving settings during this reload.
    	System.gc();
    	// The constructor does all the loading; the instance itself is discarded.
    	new ImageCache();
    	reloadInProgress = false;
    }
    
    
    /**
     * Private so that loading only runs through reloadImages.
     */
    private ImageCache()
    {
    	// Dropping the references without recycling them means the loaders below see null and only
    	// decode; the previous bitmaps are left to the garbage collector.
    	for (int suit = 0; suit < 4; suit++)
    		for (int rank = 0; rank < 15; rank++)
    			cardFaces[suit][rank] = null;
    	
    	// Load the const (non-rescalable) card faces from resources
    	loadDecks();
    	
        // Base images for rank 13. Suits 0 and 3 use the same resource, but each slot gets its own
        // decoded bitmap.
        cardFaces[0][13] = replaceBitmap(cardFaces[0][13], R.drawable.base);
        cardFaces[1][13] = replaceBitmap(cardFaces[1][13], R.drawable.baseyes);
        cardFaces[2][13] = replaceBitmap(cardFaces[2][13], R.drawable.baseno);
        cardFaces[3][13] = replaceBitmap(cardFaces[3][13], R.drawable.base);
        // Rank 14 holds one base image per suit, in the same s, c, d, h row order as the deck
        // loaders.
        cardFaces[0][14] = replaceBitmap(cardFaces[0][14], R.drawable.basespade);
        cardFaces[1][14] = replaceBitmap(cardFaces[1][14], R.drawable.baseclub);
        cardFaces[2][14] = replaceBitmap(cardFaces[2][14], R.drawable.basediamond);
        cardFaces[3][14] = replaceBitmap(cardFaces[3][14], R.drawable.baseheart);

    	
        // Build the backgrounds array from texture resources
		for (int index = 0; index < 18; index++)
			backgrounds[index] = null;
        
        // Preview images for the three built-in decks; faceBitmap is the download deck's preview.
        deck0Face = replaceBitmap(deck0Face, R.drawable.d0face);
        deck1Face = replaceBitmap(deck1Face, R.drawable.d1face);
        deck2Face = replaceBitmap(deck2Face, R.drawable.d2face);
        
    	backgrounds[0] = replaceBitmap(backgrounds[0], R.drawable.aback_blue1);
    	backgrounds[1] = replaceBitmap(backgrounds[1], R.drawable.aback_blue2);
    	backgrounds[2] = replaceBitmap(backgrounds[2], R.drawable.aback_blue3);
    	backgrounds[3] = replaceBitmap(backgrounds[3], R.drawable.aback_blue4);
    	backgrounds[4] = replaceBitmap(backgrounds[4], R.drawable.aback_red1);
    	backgrounds[5] = replaceBitmap(backgrounds[5], R.drawable.aback_red2);
    	backgrounds[6] = replaceBitmap(backgrounds[6], R.drawable.aback_red3);
    	backgrounds[7] = replaceBitmap(backgrounds[7], R.drawable.aback_red4);
    	backgrounds[8] = replaceBitmap(backgrounds[8], R.drawable.aback_mix1);
    	backgrounds[9] = replaceBitmap(backgrounds[9], R.drawable.aback_mix2);
    	backgrounds[10] = replaceBitmap(backgrounds[10], R.drawable.aback_mix3);
    	backgrounds[11] = replaceBitmap(backgrounds[11], R.drawable.aback_mix4);
    	backgrounds[12] = replaceBitmap(backgrounds[12], R.drawable.aback_mix5);
    	backgrounds[13] = replaceBitmap(backgrounds[13], R.drawable.aback_mix6);
    	backgrounds[14] = replaceBitmap(backgrounds[14], R.drawable.aback_mix7);
    	backgrounds[15] = replaceBitmap(backgrounds[15], R.drawable.aback_mix8);
    	backgrounds[16] = replaceBitmap(backgrounds[16], R.drawable.aback_mix9);
    	// Reset first so a failed read below leaves it false.
    	customBackFound = false;
    	try (FileInputStream fis = Common.instance.openFileInput("custom_back.png"))
		{
    		// Read from the app's private files; any exception or error, or a file that does not
    		// decode, leaves customBackFound false and falls through to the built-in frame.
    		backgrounds[17] = BitmapFactory.decodeStream(fis);
    		customBackFound = backgrounds[17] != null;
		}
    	catch (Exception e)
		{
		}
    	catch (Error e)
    	{
    	}
    	// Falls back to the built-in frame when no usable custom back was decoded.
    	if (customBackFound == false)
    	{
        	// Clears the slot so that replaceBitmap has nothing to recycle before it decodes the
        	// frame.
        	backgrounds[17] = null;
        	backgrounds[17] = replaceBitmap(backgrounds[17], R.raw.frame);
    	}
    	
		// Texture 12 selects the user's custom wallpaper; every other value goes through the
		// built-in table.
		if (Common.instance.backgroundTexture == 12)
			loadCustomWallpaper();
		else
			loadBackground();
		
    	// Loaded last. If an out-of-memory error was reported after loadDecks returned, both of
    	// these come back null.
    	highlight = replaceBitmap(highlight, R.raw.highlight);
    	shadow = replaceBitmap(shadow, R.raw.shadow);
    }

    
	/**
	 * Loads the decks (called when switching between them)
	 */
	public static void loadDecks()
	{
		// Clears the flag so an error from an earlier load does not block this one. The face
		// values select HD (0), big print (1), original (2) and download (3).
		oomReported = false;
		// While this is set, decodeResource reacts to an out-of-memory error by switching the face
		// to 2 and showing the first memory message.
		startupLoad = true;	// an out of memory error now switches to the original face

		// Saved so the code can tell whether a failed load changed the face during the calls
		// below.
		int oldFace = Common.instance.getCurrentFace(); 
		
		if (Common.instance.getCurrentFace() == 0)
			loadHDDeck();

		if (Common.instance.getCurrentFace() == 1)
			loadBigPrintDeck();
		
		if (Common.instance.getCurrentFace() == 3)
			loadDownloadDeck();
		
		// Forgets any error from the first attempt so the retry below can decode.
		oomReported = false;
        
		// Example: face 0 runs out of memory partway through, so decodeResource sets face 2 and
		// the remaining slots come back null. The face is restored to 0 and the HD deck is loaded
		// once more. If that also fails, the face is 2 again, settings are saved and the original
		// deck is loaded at the end. The retry only reloads faces 0 and 1.
		if (oldFace != Common.instance.getCurrentFace())
		{
			Common.instance.setCurrentFace(oldFace);	// restore the previous face
			
			oomReported = false;
			startupLoad = true;
	        
	        if (Common.instance.getCurrentFace() == 0)
				loadHDDeck();
			
			if (Common.instance.getCurrentFace() == 1)
				loadBigPrintDeck();
		}
		
        startupLoad = false;
			
		// Only an error from the retry is still flagged here. The save is skipped during
		// reloadImages.
		if (oomReported && !reloadInProgress)
		{
			// We have run out of memory while loading, save the changed settings
			Common.instance.saveSettings();
		}
		oomReported = false;
		
		// Runs last and with oomReported cleared, so the original deck also serves as the fallback
		// when the steps above switched the face to 2.
		if (Common.instance.getCurrentFace() == 2)
			loadOriginalDeck();
	}
	
	
	/**
	 * loadHDDeck
	 * Loads the HD deck
	 */
	private static void loadHDDeck()
	{
		// Fills ranks 0 to 12 of all four suits from the d0 resources, with suits in s, c, d, h
		// order. replaceBitmap recycles whatever each slot held before.
		Logger.log("Images", "LoadHDDeck");

		cardFaces[0][0] = replaceBitmap(cardFaces[0][0], R.drawable.d0s01);
		cardFaces[0][1] = replaceBitmap(cardFaces[0][1], R.drawable.d0s02);
		cardFaces[0][2] = replaceBitmap(cardFaces[0][2], R.drawable.d0s03);
		cardFaces[0][3] = replaceBitmap(cardFaces[0][3], R.drawable.d0s04);
		cardFaces[0][4] = replaceBitmap(cardFaces[0][4], R.drawable.d0s05);
		cardFaces[0][5] = replaceBitmap(cardFaces[0][5], R.drawable.d0s06);
		cardFaces[0][6] = replaceBitmap(cardFaces[0][6], R.drawable.d0s07);
		cardFaces[0][7] = replaceBitmap(cardFaces[0][7], R.drawable.d0s08);
		cardFaces[0][8] = replaceBitmap(cardFaces[0][8], R.drawable.d0s09);
		cardFaces[0][9] = replaceBitmap(cardFaces[0][9], R.drawable.d0s10);
		cardFaces[0][10] = replaceBitmap(cardFaces[0][10], R.drawable.d0s11);
		cardFaces[0][11] = replaceBitmap(cardFaces[0][11], R.drawable.d0s12);
		cardFaces[0][12] = replaceBitmap(cardFaces[0][12], R.drawable.d0s13);
		cardFaces[1][0] = replaceBitmap(cardFaces[1][0], R.drawable.d0c01);
		cardFaces[1][1] = replaceBitmap(cardFaces[1][1], R.drawable.d0c02);
		cardFaces[1][2] = replaceBitmap(cardFaces[1][2], R.drawable.d0c03);
		cardFaces[1][3] = replaceBitmap(cardFaces[1][3], R.drawable.d0c04);
		cardFaces[1][4] = replaceBitmap(cardFaces[1][4], R.drawable.d0c05);
		cardFaces[1][5] = replaceBitmap(cardFaces[1][5], R.drawable.d0c06);
		cardFaces[1][6] = replaceBitmap(cardFaces[1][6], R.drawable.d0c07);
		cardFaces[1][7] = replaceBitmap(cardFaces[1][7], R.drawable.d0c08);
		cardFaces[1][8] = replaceBitmap(cardFaces[1][8], R.drawable.d0c09);
		cardFaces[1][9] = replaceBitmap(cardFaces[1][9], R.drawable.d0c10);
		cardFaces[1][10] = replaceBitmap(cardFaces[1][10], R.drawable.d0c11);
		cardFaces[1][11] = replaceBitmap(cardFaces[1][11], R.drawable.d0c12);
		cardFaces[1][12] = replaceBitmap(cardFaces[1][12], R.drawable.d0c13);
		cardFaces[2][0] = replaceBitmap(cardFaces[2][0], R.drawable.d0d01);
		cardFaces[2][1] = replaceBitmap(cardFaces[2][1], R.drawable.d0d02);
		cardFaces[2][2] = replaceBitmap(cardFaces[2][2], R.drawable.d0d03);
		cardFaces[2][3] = replaceBitmap(cardFaces[2][3], R.drawable.d0d04);
		cardFaces[2][4] = replaceBitmap(cardFaces[2][4], R.drawable.d0d05);
		cardFaces[2][5] = replaceBitmap(cardFaces[2][5], R.drawable.d0d06);
		cardFaces[2][6] = replaceBitmap(cardFaces[2][6], R.drawable.d0d07);
		cardFaces[2][7] = replaceBitmap(cardFaces[2][7], R.drawable.d0d08);
		cardFaces[2][8] = replaceBitmap(cardFaces[2][8], R.drawable.d0d09);
		cardFaces[2][9] = replaceBitmap(cardFaces[2][9], R.drawable.d0d10);
		cardFaces[2][10] = replaceBitmap(cardFaces[2][10], R.drawable.d0d11);
		cardFaces[2][11] = replaceBitmap(cardFaces[2][11], R.drawable.d0d12);
		cardFaces[2][12] = replaceBitmap(cardFaces[2][12], R.drawable.d0d13);
		cardFaces[3][0] = replaceBitmap(cardFaces[3][0], R.drawable.d0h01);
		cardFaces[3][1] = replaceBitmap(cardFaces[3][1], R.drawable.d0h02);
		cardFaces[3][2] = replaceBitmap(cardFaces[3][2], R.drawable.d0h03);
		cardFaces[3][3] = replaceBitmap(cardFaces[3][3], R.drawable.d0h04);
		cardFaces[3][4] = replaceBitmap(cardFaces[3][4], R.drawable.d0h05);
		cardFaces[3][5] = replaceBitmap(cardFaces[3][5], R.drawable.d0h06);
		cardFaces[3][6] = replaceBitmap(cardFaces[3][6], R.drawable.d0h07);
		cardFaces[3][7] = replaceBitmap(cardFaces[3][7], R.drawable.d0h08);
		cardFaces[3][8] = replaceBitmap(cardFaces[3][8], R.drawable.d0h09);
		cardFaces[3][9] = replaceBitmap(cardFaces[3][9], R.drawable.d0h10);
		cardFaces[3][10] = replaceBitmap(cardFaces[3][10], R.drawable.d0h11);
		cardFaces[3][11] = replaceBitmap(cardFaces[3][11], R.drawable.d0h12);
		cardFaces[3][12] = replaceBitmap(cardFaces[3][12], R.drawable.d0h13);
	}
	
	
	/**
	 * loadBigPrintDeck
	 * Loads the Big Print deck
	 */
	private static void loadBigPrintDeck()
	{
		// Same layout as loadHDDeck, using the d1 resources.
		Logger.log("Images", "LoadBigPrintDeck");
		
		cardFaces[0][0] = replaceBitmap(cardFaces[0][0], R.drawable.d1s01);
		cardFaces[0][1] = replaceBitmap(cardFaces[0][1], R.drawable.d1s02);
		cardFaces[0][2] = replaceBitmap(cardFaces[0][2], R.drawable.d1s03);
		cardFaces[0][3] = replaceBitmap(cardFaces[0][3], R.drawable.d1s04);
		cardFaces[0][4] = replaceBitmap(cardFaces[0][4], R.drawable.d1s05);
		cardFaces[0][5] = replaceBitmap(cardFaces[0][5], R.drawable.d1s06);
		cardFaces[0][6] = replaceBitmap(cardFaces[0][6], R.drawable.d1s07);
		cardFaces[0][7] = replaceBitmap(cardFaces[0][7], R.drawable.d1s08);
		cardFaces[0][8] = replaceBitmap(cardFaces[0][8], R.drawable.d1s09);
		cardFaces[0][9] = replaceBitmap(cardFaces[0][9], R.drawable.d1s10);
		cardFaces[0][10] = replaceBitmap(cardFaces[0][10], R.drawable.d1s11);
		cardFaces[0][11] = replaceBitmap(cardFaces[0][11], R.drawable.d1s12);
		cardFaces[0][12] = replaceBitmap(cardFaces[0][12], R.drawable.d1s13);
		cardFaces[1][0] = replaceBitmap(cardFaces[1][0], R.drawable.d1c01);
		cardFaces[1][1] = replaceBitmap(cardFaces[1][1], R.drawable.d1c02);
		cardFaces[1][2] = replaceBitmap(cardFaces[1][2], R.drawable.d1c03);
		cardFaces[1][3] = replaceBitmap(cardFaces[1][3], R.drawable.d1c04);
		cardFaces[1][4] = replaceBitmap(cardFaces[1][4], R.drawable.d1c05);
		cardFaces[1][5] = replaceBitmap(cardFaces[1][5], R.drawable.d1c06);
		cardFaces[1][6] = replaceBitmap(cardFaces[1][6], R.drawable.d1c07);
		cardFaces[1][7] = replaceBitmap(cardFaces[1][7], R.drawable.d1c08);
		cardFaces[1][8] = replaceBitmap(cardFaces[1][8], R.drawable.d1c09);
		cardFaces[1][9] = replaceBitmap(cardFaces[1][9], R.drawable.d1c10);
		cardFaces[1][10] = replaceBitmap(cardFaces[1][10], R.drawable.d1c11);
		cardFaces[1][11] = replaceBitmap(cardFaces[1][11], R.drawable.d1c12);
		cardFaces[1][12] = replaceBitmap(cardFaces[1][12], R.drawable.d1c13);
		cardFaces[2][0] = replaceBitmap(cardFaces[2][0], R.drawable.d1d01);
		cardFaces[2][1] = replaceBitmap(cardFaces[2][1], R.drawable.d1d02);
		cardFaces[2][2] = replaceBitmap(cardFaces[2][2], R.drawable.d1d03);
		cardFaces[2][3] = replaceBitmap(cardFaces[2][3], R.drawable.d1d04);
		cardFaces[2][4] = replaceBitmap(cardFaces[2][4], R.drawable.d1d05);
		cardFaces[2][5] = replaceBitmap(cardFaces[2][5], R.drawable.d1d06);
		cardFaces[2][6] = replaceBitmap(cardFaces[2][6], R.drawable.d1d07);
		cardFaces[2][7] = replaceBitmap(cardFaces[2][7], R.drawable.d1d08);
		cardFaces[2][8] = replaceBitmap(cardFaces[2][8], R.drawable.d1d09);
		cardFaces[2][9] = replaceBitmap(cardFaces[2][9], R.drawable.d1d10);
		cardFaces[2][10] = replaceBitmap(cardFaces[2][10], R.drawable.d1d11);
		cardFaces[2][11] = replaceBitmap(cardFaces[2][11], R.drawable.d1d12);
		cardFaces[2][12] = replaceBitmap(cardFaces[2][12], R.drawable.d1d13);
		cardFaces[3][0] = replaceBitmap(cardFaces[3][0], R.drawable.d1h01);
		cardFaces[3][1] = replaceBitmap(cardFaces[3][1], R.drawable.d1h02);
		cardFaces[3][2] = replaceBitmap(cardFaces[3][2], R.drawable.d1h03);
		cardFaces[3][3] = replaceBitmap(cardFaces[3][3], R.drawable.d1h04);
		cardFaces[3][4] = replaceBitmap(cardFaces[3][4], R.drawable.d1h05);
		cardFaces[3][5] = replaceBitmap(cardFaces[3][5], R.drawable.d1h06);
		cardFaces[3][6] = replaceBitmap(cardFaces[3][6], R.drawable.d1h07);
		cardFaces[3][7] = replaceBitmap(cardFaces[3][7], R.drawable.d1h08);
		cardFaces[3][8] = replaceBitmap(cardFaces[3][8], R.drawable.d1h09);
		cardFaces[3][9] = replaceBitmap(cardFaces[3][9], R.drawable.d1h10);
		cardFaces[3][10] = replaceBitmap(cardFaces[3][10], R.drawable.d1h11);
		cardFaces[3][11] = replaceBitmap(cardFaces[3][11], R.drawable.d1h12);
		cardFaces[3][12] = replaceBitmap(cardFaces[3][12], R.drawable.d1h13);
	}
	
	
	/**
	 * loadOriginalDeck
	 * Loads the Original deck
	 */
	private static void loadOriginalDeck()
	{
		// Same layout as loadHDDeck, using the d2 resources. loadDecks runs this after clearing
		// oomReported.
		Logger.log("Images", "LoadOriginalDeck");

		cardFaces[0][0] = replaceBitmap(cardFaces[0][0], R.drawable.d2s01);
		cardFaces[0][1] = replaceBitmap(cardFaces[0][1], R.drawable.d2s02);
		cardFaces[0][2] = replaceBitmap(cardFaces[0][2], R.drawable.d2s03);
		cardFaces[0][3] = replaceBitmap(cardFaces[0][3], R.drawable.d2s04);
		cardFaces[0][4] = replaceBitmap(cardFaces[0][4], R.drawable.d2s05);
		cardFaces[0][5] = replaceBitmap(cardFaces[0][5], R.drawable.d2s06);
		cardFaces[0][6] = replaceBitmap(cardFaces[0][6], R.drawable.d2s07);
		cardFaces[0][7] = replaceBitmap(cardFaces[0][7], R.drawable.d2s08);
		cardFaces[0][8] = replaceBitmap(cardFaces[0][8], R.drawable.d2s09);
		cardFaces[0][9] = replaceBitmap(cardFaces[0][9], R.drawable.d2s10);
		cardFaces[0][10] = replaceBitmap(cardFaces[0][10], R.drawable.d2s11);
		cardFaces[0][11] = replaceBitmap(cardFaces[0][11], R.drawable.d2s12);
		cardFaces[0][12] = replaceBitmap(cardFaces[0][12], R.drawable.d2s13);

		cardFaces[1][0] = replaceBitmap(cardFaces[1][0], R.drawable.d2c01);
		cardFaces[1][1] = replaceBitmap(cardFaces[1][1], R.drawable.d2c02);
		cardFaces[1][2] = replaceBitmap(cardFaces[1][2], R.drawable.d2c03);
		cardFaces[1][3] = replaceBitmap(cardFaces[1][3], R.drawable.d2c04);
		cardFaces[1][4] = replaceBitmap(cardFaces[1][4], R.drawable.d2c05);
		cardFaces[1][5] = replaceBitmap(cardFaces[1][5], R.drawable.d2c06);
		cardFaces[1][6] = replaceBitmap(cardFaces[1][6], R.drawable.d2c07);
		cardFaces[1][7] = replaceBitmap(cardFaces[1][7], R.drawable.d2c08);
		cardFaces[1][8] = replaceBitmap(cardFaces[1][8], R.drawable.d2c09);
		cardFaces[1][9] = replaceBitmap(cardFaces[1][9], R.drawable.d2c10);
		cardFaces[1][10] = replaceBitmap(cardFaces[1][10], R.drawable.d2c11);
		cardFaces[1][11] = replaceBitmap(cardFaces[1][11], R.drawable.d2c12);
		cardFaces[1][12] = replaceBitmap(cardFaces[1][12], R.drawable.d2c13);

		cardFaces[2][0] = replaceBitmap(cardFaces[2][0], R.drawable.d2d01);
		cardFaces[2][1] = replaceBitmap(cardFaces[2][1], R.drawable.d2d02);
		cardFaces[2][2] = replaceBitmap(cardFaces[2][2], R.drawable.d2d03);
		cardFaces[2][3] = replaceBitmap(cardFaces[2][3], R.drawable.d2d04);
		cardFaces[2][4] = replaceBitmap(cardFaces[2][4], R.drawable.d2d05);
		cardFaces[2][5] = replaceBitmap(cardFaces[2][5], R.drawable.d2d06);
		cardFaces[2][6] = replaceBitmap(cardFaces[2][6], R.drawable.d2d07);
		cardFaces[2][7] = replaceBitmap(cardFaces[2][7], R.drawable.d2d08);
		cardFaces[2][8] = replaceBitmap(cardFaces[2][8], R.drawable.d2d09);
		cardFaces[2][9] = replaceBitmap(cardFaces[2][9], R.drawable.d2d10);
		cardFaces[2][10] = replaceBitmap(cardFaces[2][10], R.drawable.d2d11);
		cardFaces[2][11] = replaceBitmap(cardFaces[2][11], R.drawable.d2d12);
		cardFaces[2][12] = replaceBitmap(cardFaces[2][12], R.drawable.d2d13);

		cardFaces[3][0] = replaceBitmap(cardFaces[3][0], R.drawable.d2h01);
		cardFaces[3][1] = replaceBitmap(cardFaces[3][1], R.drawable.d2h02);
		cardFaces[3][2] = replaceBitmap(cardFaces[3][2], R.drawable.d2h03);
		cardFaces[3][3] = replaceBitmap(cardFaces[3][3], R.drawable.d2h04);
		cardFaces[3][4] = replaceBitmap(cardFaces[3][4], R.drawable.d2h05);
		cardFaces[3][5] = replaceBitmap(cardFaces[3][5], R.drawable.d2h06);
		cardFaces[3][6] = replaceBitmap(cardFaces[3][6], R.drawable.d2h07);
		cardFaces[3][7] = replaceBitmap(cardFaces[3][7], R.drawable.d2h08);
		cardFaces[3][8] = replaceBitmap(cardFaces[3][8], R.drawable.d2h09);
		cardFaces[3][9] = replaceBitmap(cardFaces[3][9], R.drawable.d2h10);
		cardFaces[3][10] = replaceBitmap(cardFaces[3][10], R.drawable.d2h11);
		cardFaces[3][11] = replaceBitmap(cardFaces[3][11], R.drawable.d2h12);
		cardFaces[3][12] = replaceBitmap(cardFaces[3][12], R.drawable.d2h13);

	}

	
	/**
	 * Derived key, null until initKey succeeds. After that it is reused for every encrypted file.
	 */
	static SecretKey secretKey = null;

	
    /**
     * initKey
     * Creates the key used to decrypt downloaded deck images
     */
    public static boolean initKey()
	{
		// Derivation is costly, so it runs only once per process.
		if ( secretKey != null )
			return true;

		char password[] = "PASSWORD_PLACEHOLDER".toCharArray();
		byte salt[] = "SALT_PLACEHOLDER".getBytes();
		
		try
		{
			// PBKDF2 with HMAC-SHA1 at 1000 iterations and a 256-bit output gives 32 key bytes,
			// which decrypt uses as an AES-256 key.
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// Note:
			// Increasing the number of iterations increases the strength of the salted hash
			// by making it slower to compute, increasing the processing minimum spec.
			KeySpec spec = new PBEKeySpec(password, salt, 1000, 256);
			secretKey = factory.generateSecret(spec);
			return true;
		}
		catch (NoSuchAlgorithmException e)
		{
			// On failure secretKey stays null, so the next call tries again; loadEncrypted then
			// returns null.
			e.printStackTrace();
			return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

    /**
     * decrypt
     * Decrypts a byte array
     */
    private static String cipherAlgorithm = "AES";
	/**
	 * Precondition: secretKey must be set, which loadEncrypted ensures by calling initKey first.
	 * The transformation names only the algorithm and no IV is passed, so the provider's default
	 * mode and padding must match how the files were encrypted.
	 */
	private static byte[] decrypt(byte[] secData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
	{
		byte[] keyBytes = secretKey.getEncoded();
		// The PBKDF2 key is tagged with the PBKDF2 algorithm, so its raw bytes are wrapped again
		// as an AES key before the cipher accepts them.
		Key secKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, cipherAlgorithm);
		Cipher cipher = Cipher.getInstance(cipherAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, secKey);
		// Throws BadPaddingException when the key does not match or the data is damaged; callers
		// treat this as a failed image.
		return cipher.doFinal(secData);
	}

    
    /**
     * loadEncrypted
     * Loads and decrypts an image
     */
	private static Bitmap loadEncrypted(String directory, String filename)
	{
		// Returns null for every failure: no key, missing or unreadable file, decryption error, or
		// bytes that do not decode as an image.
		if ( ! initKey() )
			return null;
		
		File file = new File(directory, filename);
		// The buffer is sized from the file length; a missing file reports length 0, and the open
		// below then fails with FileNotFoundException.
		byte[] data = new byte[(int)file.length()];
		try
		{
			BufferedInputStream imgStream = new BufferedInputStream( new FileInputStream( file ) );
			try
			{
				imgStream.read( data );
				imgStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}

		try
		{
			byte[] clearBytes = decrypt(data);
			// decodeByteArray returns null when the decrypted bytes are not an image.
			return BitmapFactory.decodeByteArray(clearBytes, 0, clearBytes.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

    
    /**
     * getBack
     * Returns the back bitmap for the current deck (loading if necessary)
     */
    public static Bitmap getBack()
    {
    	// only reload if necessary
		if ( ImageCache.backKey.equals(Common.instance.getDownloadDeck()) == true )
			return ImageCache.backBitmap;
		
		// Example: deck name "blue" gives the storage directory followed by "blue/".
		String directory = Common.getStorageDirectory() + Common.instance.getDownloadDeck() + "/";
		try
		{
			// Loaded before back.e. Any exception or Error from this point on is handled below.
			ImageCache.backOptBitmap = loadEncrypted(directory, "backopt.e");
	
			// Clean up Graphics
	    	replaceBitmap(ImageCache.backBitmap, 0);
	    	// A null result is still stored under the new backKey, so it is not retried until the
	    	// deck name changes.
	    	ImageCache.backBitmap = loadEncrypted(directory, "back.e");
	    	ImageCache.backKey = Common.instance.getDownloadDeck();
		} catch (Exception e) {
			// if we found out a previous deck was wrong delete the cached version of back
			ImageCache.backKey = ""; 
			ImageCache.backOptBitmap = null; 
	    	ImageCache.backBitmap = null;
	    	// and revert to the default deck
	    	Common.instance.setCurrentDeck(0);
			// The fallback back comes from Common after deck 0 is selected; the cache stays empty.
			return Common.instance.getDeckBitmap();
		} catch (Error e) {
			// if we found out a previous deck was wrong delete the cached version of back
			ImageCache.backKey = ""; 
			ImageCache.backOptBitmap = null; 
	    	ImageCache.backBitmap = null;
	    	// and revert to the default deck
	    	Common.instance.setCurrentDeck(0);
			return Common.instance.getDeckBitmap();
		}
		
		return ImageCache.backBitmap;
    }

    
    /**
     * loadDownloadDeck
     * Loads the currently selected download deck
     */
	public static boolean loadDownloadDeck()
	{
		// Returns true only when the preview and all 52 faces decrypted and decoded. Every failure
		// path switches to the HD faces and returns false.
		Logger.log("Images", "LoadDownloadDeck");
		
		// If the deck is not available, return to default deck
		if ( Downloader.deckExists(Common.instance.getDownloadDeck()) == false )
		{
			// A missing deck switches to deck 0, while the load failures below switch to deck 14.
			Common.instance.setCurrentDeck(0);
			loadHDDeck();
			return false;
		}
		
		String directory = Common.getStorageDirectory() + Common.instance.getDownloadDeck() + "/";
		try
		{
			// The preview is loaded first; if it fails, the existing card faces are left as they
			// are.
			ImageCache.faceBitmap = loadEncrypted(directory, "face.e");
			
			if ( ImageCache.faceBitmap == null )
			{
				Common.instance.showMessageResource(R.string.images_oom1 );
				Common.instance.setCurrentFace(0);	//	revert to default face graphics
				// Any failure reverts the face to 0 and the deck to 14 and loads the HD faces.
				Common.instance.setCurrentDeck(14);	//	revert to default deck graphics
				loadHDDeck();	//	load the default faces in place of this deck's
				// The cards in play are reset to pick up the HD faces that were just loaded.
				Deck.instance.resetCards();		//	ensure the in-use cards are the correct ones
				return false;
			}
			
			// Clean up Graphics
            for( int index = 0; index < 13; ++index) {
        		// Recycles the four old faces of this rank before decoding the new ones, which
        		// keeps only one deck's images in memory at a time.
        		replaceBitmap(cardFaces[0][index], 0);
        		replaceBitmap(cardFaces[1][index], 0);
        		replaceBitmap(cardFaces[2][index], 0);
        		replaceBitmap(cardFaces[3][index], 0);
            	// Example: index 0 reads s01.e, c01.e, d01.e and h01.e; index 12 reads the 13
            	// files. Locale.ENGLISH keeps the digits ASCII.
            	cardFaces[0][index] = loadEncrypted(directory, String.format(Locale.ENGLISH,"s%02d.e", index+1));
            	cardFaces[1][index] = loadEncrypted(directory, String.format(Locale.ENGLISH,"c%02d.e", index+1));
            	cardFaces[2][index] = loadEncrypted(directory, String.format(Locale.ENGLISH,"d%02d.e", index+1));
            	cardFaces[3][index] = loadEncrypted(directory, String.format(Locale.ENGLISH,"h%02d.e", index+1));
                // When a rank fails, the HD faces replace this deck's images in every rank;
                // resetCards runs before returning.
                if( cardFaces[0][index] == null || cardFaces[1][index] == null || cardFaces[2][index] == null || cardFaces[3][index] == null)
				{
					//	something isn't loading - probably out of memory or file system corruption
            		Common.instance.showMessageResource(R.string.images_oom1 );
					Common.instance.setCurrentFace(0);	//	revert to default face graphics
					Common.instance.setCurrentDeck(14);	//	revert to default deck graphics
					loadHDDeck();	//	load the default faces in place of this deck's
					Deck.instance.resetCards();		//	ensure the in-use cards are the correct ones
					return false;
				}
            }
		} catch (Exception e) {
			// out of memory? revert to default deck.
			Common.instance.showMessageResource(R.string.images_oom1 );
			// Errors and exceptions, out-of-memory included, get the same fallback as a file that
			// fails to decode.
			Common.instance.setCurrentFace(0);	//	revert to default face graphics
			Common.instance.setCurrentDeck(14);	//	revert to default deck graphics
			loadHDDeck();	//	load the default faces in place of this deck's
			Deck.instance.resetCards();		//	ensure the in-use cards are the correct ones
			return false;
		} catch (Error e) {
			// out of memory? revert to default deck.
			Common.instance.showMessageResource(R.string.images_oom1 );
			Common.instance.setCurrentFace(0);	//	revert to default face graphics
			Common.instance.setCurrentDeck(14);	//	revert to default deck graphics
			loadHDDeck();	//	load the default faces in place of this deck's
			Deck.instance.resetCards();		//	ensure the in-use cards are the correct ones
			return false;
		}
		
		return true;
	}
	
    
    /**
     * Frees the memory allocated to the bitmap and loads the given resource in its place.
     * 
     * @param bitmap The image to free
     * @param resource The resource to load, or 0 to load nothing
     */
    private static boolean oomReported = false; // Don't show more than one memory popup
    /**
     * Callers that pass 0 only want the old bitmap freed and ignore the null result.
     */
    private static Bitmap replaceBitmap(Bitmap bitmap, int resource)
    {
    	// After a reported memory error, nothing is freed or decoded, so later slots stay null
    	// until loadDecks clears the flag.
    	if (oomReported)
    		return null;	// If we've run out of memory, don't do anything
    	
    	// Free the memory allocated by the previous image
    	try
    	{
    		// Errors from recycle are ignored so that the new image still loads.
    		if (bitmap != null)
    			bitmap.recycle();
    	}
    	catch (Exception e)
    	{
    		
    	}
    	catch (Error e)
    	{
    		
    	}
    	
    	// Clears only the local copy; the caller's field changes only through the returned value.
    	bitmap = null;
    	
    	if (resource == 0)
    		return bitmap;

    	// Load image from resources, and return null if unsuccessful
    	return decodeResource(resource);
    }

    
	/**
	 * True only while reloadImages runs the constructor; it stops loadDecks from saving settings
	 * during that reload.
	 */
	private static boolean reloadInProgress = false;
    
    /**
     * Set by loadDecks around deck loading; it decides which memory message decodeResource shows
     * and whether the face is switched to 2.
     */
    private static boolean startupLoad = false;
    
    /**
     * Returns null on failure. Only OutOfMemoryError and Exception are caught, so any other Error
     * reaches the caller.
     */
    private static Bitmap decodeResource(int resource)
    {
    	try
    	{
    		return BitmapFactory.decodeResource(Common.instance.getResources(), resource);
    	}
    	catch (OutOfMemoryError e)
    	{
    		// The first memory error shows a popup and sets oomReported; later ones in the same
    		// run stay silent.
    		if (!oomReported)
    		{
    			if (startupLoad)
    			{
    				// Switching the face lets loadDecks see the change and retry or fall back to
    				// the original deck.
    				Common.instance.setCurrentFace(2);
    				Common.instance.showPopup(Common.instance.getText(R.string.images_oom1));
    			}
    			else
    				Common.instance.showPopup(Common.instance.getText(R.string.images_oom2));

    			oomReported = true;
    		}
    		
    		return null;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }

    
    public static void loadBackground()
    {
		// Values 0 to 11 map to background0 through background11. Any other value, including 12
		// for the custom wallpaper, leaves tableBackground unchanged.
		switch (Common.instance.backgroundTexture)
		{
			case 0:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background0); break;
			case 1:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background1); break;
			case 2:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background2); break;
			case 3:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background3); break;
			case 4:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background4); break;
			case 5:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background5); break;
			case 6:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background6); break;
			case 7:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background7); break;
			case 8:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background8); break;
			case 9:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background9); break;
			case 10:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background10); break;
			case 11:
		    	tableBackground = replaceBitmap(tableBackground, R.drawable.background11); break;
			default:
				break;
		}
    }
    
    
    /**
     * Working width bound for decodeUri, which recomputes it on every call and halves it on each
     * retry.
     */
    private static int sampleSize = 128;

    
 	static int maxSize = 1024;
 	
    public static boolean loadCustomWallpaper()
    {
    	// With no picture chosen, texture 12 falls back to built-in texture 6; false tells the
    	// caller that no custom wallpaper is shown.
    	if ("".equals(Common.instance.customImage))
    	{
    		if (Common.instance.backgroundTexture == 12)
    		{
    			// fall back to a default background
    			Logger.log("Images", "LoadCustomBackground() background load fail");
    			Common.instance.backgroundTexture = 6;
    		}
    		loadBackground();
    		return false;
    	}
    	
    	// Never load two wallpapers at once - just wait until done
    	if (wallpaperThread != null)
    		return true;

    	// Until the wallpaper has been loaded from the picture, the private saved copy is tried
    	// first; if it decodes, no thread is started.
    	if (customWallpaperLoaded == false)
        {
    		try (FileInputStream fis = Common.instance.openFileInput("custom_wallpaper.png"))
    		{
    			// A copy that does not decode is made again from the picture below.
    			Bitmap saved = BitmapFactory.decodeStream(fis);
    			if (saved != null)
    			{
    				tableBackground = saved;
    				return true;
    			}
    		}
    		catch (Exception e)
    		{
    		}
    		catch (Error e)
    		{
    			
    		}
        }

    	// Start loading it in the background
    	wallpaperThread = new WallpaperLoader();
    	// The loader thread starts at the highest priority; true means a wallpaper is on the way
    	// rather than already shown.
    	wallpaperThread.setPriority(Thread.MAX_PRIORITY);
    	wallpaperThread.start();
    	return true;
    }
    
    
	/**
	 * When true, the saved copy is skipped and a new loader is started on the next call.
	 */
	public static boolean customWallpaperLoaded = false;

   	static Thread wallpaperThread = null;


    /**
     * Decodes in two passes: a bounds-only pass to read the size, then a sampled decode that is
     * retried at coarser sampling. Returns null when every attempt fails.
     */
    static Bitmap decodeUri(Uri selected)
    {
    	Bitmap bitmap = null;

    	int s = 1;
    	
    	InputStream stream = null;
    	try
    	{
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// Only fills outWidth and outHeight without allocating pixels; this stream serves only
    		// this pass and is closed in the outer finally.
    		options.inJustDecodeBounds = true;
    		options.inPurgeable = false;
    		
    		stream = Common.instance.getContentResolver().openInputStream(selected);
    		BitmapFactory.decodeStream(stream, null, options);

    		// smallest power of two not below the image width, limited by the screen width
    		sampleSize = BILINEAR ? 2 : 128;

    		// Example with BILINEAR set, a 4000x3000 picture and a screen width of 1080:
    		// sampleSize doubles from 2 to 4096, then halves to 1024.
    		while (sampleSize < options.outWidth)
				sampleSize *= 2;
    			
			while (sampleSize > Common.screenWidth)
				sampleSize /= 2;

			int width = options.outWidth;
			int height = options.outHeight;
    		// Continuing that example: 2000 and 1500 both stay at or above 1024, so s becomes 2;
    		// the next halving gives 1000, which stops the loop. A 3000x2000 picture stops at once
    		// with s of 1.
    		while (width / 2 >= sampleSize && height / 2 >= sampleSize)
    		{
    			width /= 2;
    			height /= 2;
    			s *= 2;
    		}

    		// Fresh options, so the bounds-only flag from the first pass is not carried over.
    		options = new BitmapFactory.Options();
    		InputStream sampledStream = null;

    		// Retry with a coarser sample size until the image fits in memory
    		do
    		{
    	    	try
    	    	{
    	    		options.inSampleSize = s;

    	   		  	// The picture is opened again for each attempt because the earlier stream has
    	   		  	// already been read.
    	   		  	sampledStream = Common.instance.getContentResolver().openInputStream(selected);
    	   		  	bitmap = BitmapFactory.decodeStream(sampledStream, null, options);

    	   		  	// Because this runs inside the try, a null decode (which throws
    	   		  	// NullPointerException here) or a memory error while encoding also leads to a
    	   		  	// coarser retry.
    	   		  	if (BILINEAR)
    	   		  	{
    	   		  		ByteArrayOutputStream output = new ByteArrayOutputStream();
    	   		  		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    	   	  		}
    		    		
   	   			// The finally block below still closes the stream before returning.
   	   			return bitmap;
    	    	}
    	    	catch (FileNotFoundException e)
				{
				}
				catch (OutOfMemoryError error)
				{
				}
    	    	catch (Error e)
            	{
    	    		
            	}
    	    	catch (Exception ex)
    	    	{
    	    		
    	    	}
    	    	finally
    	    	{
    	    		if (sampledStream != null)
    	    		{
    	    			try
    	    			{
    	    				sampledStream.close();
    	    			}
    	    			catch (Error an) {}
    	    			catch (Exception an) {}
    	    		}
    	    		// Cleared so the next attempt's finally does not close the same stream twice.
    	    		sampledStream = null;
    	    	}

    			// Each failure doubles the sample size. Starting from a sampleSize of 1024, at
    			// most three attempts are made (s of 2, 4, then 8); a starting value below 256
    			// allows only one attempt.
    			s *= 2;
    			sampleSize /= 2;
    		}
    		while (sampleSize >= 256);
    	}
    	catch (FileNotFoundException e)
    	{
    	}
		catch (OutOfMemoryError e)
		{
			// Fall back to a built-in background
			Common.instance.customImage = "";
			Logger.log("Images", "decodeUri() background load fail");
			Common.instance.backgroundTexture = 1;
			Common.instance.showPopupResource(R.string.dc_out_of_memory);
			loadBackground();
		}
		finally
		{
			// Closes the bounds-pass stream whatever the outcome.
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Error an) {}
				catch (Exception an) {}
			}
		}
		// Null unless a decode succeeded inside the loop.
		return bitmap;
    }
}
