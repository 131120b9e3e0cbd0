/*
 * Holds the two bitmaps that one page mesh shows, plus a changed flag. Setters on any thread set
 * the flag, and the mesh's draw on the GL thread clears it through takeTextures, so each change is
 * uploaded once. Every method locks the instance, so the GL thread always sees a swap of bitmaps
 * whole.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.graphics.Bitmap;

/**
 * The two textures of one page mesh: side 1 is the front (in a spread, the left page), side 2 the
 * back (the right page). The bitmaps stay the caller's: the activity shares them with its page
 * cache, so this class never recycles them, it only lets go of them. The mesh uploads them on the
 * GL thread the next time it draws after a change.
 */
public class GLRichPage {

    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    private Bitmap mTextureFront;
    private Bitmap mTextureBack;
    private boolean mTexturesChanged;

    /**
     * Sets the bitmap of one side; null leaves that side blank (white).
     */
    public synchronized void setTexture(Bitmap texture, int side) {
        // Any other side value stores nothing but still marks the page as changed, which only
        // causes another upload.
        switch (side) {
            case SIDE_FRONT:
                mTextureFront = texture;
                break;
            case SIDE_BACK:
                mTextureBack = texture;
                break;
        }
        mTexturesChanged = true;
    }

    /**
     * Clears both sides, so the page shows blank until new textures are set.
     */
    public synchronized void reset() {
        recycle();
    }

    /**
     * Lets go of both bitmaps.
     */
    public synchronized void recycle() {
        mTextureFront = null;
        mTextureBack = null;
        // Marked as changed so the next frame turns both textures white.
        mTexturesChanged = true;
    }

    /**
     * For the mesh: the front and back bitmaps if they changed since the last call (or always when
     * always is set, after the GL textures were lost), otherwise null.
     */
    synchronized Bitmap[] takeTextures(boolean always) {
        if (!mTexturesChanged && !always) {
            return null;
        }
        mTexturesChanged = false;
        // A fresh array on each call, so the mesh can keep it after the lock is released.
        return new Bitmap[]{mTextureFront, mTextureBack};
    }
}
