/*
 * Builds one page as textured triangles and draws it with OpenGL ES 1.0. Every setter and curl
 * call rebuilds the triangle arrays on the calling thread through buildMesh. buildMesh clips the
 * page rectangle into bands along the curl direction (clip), moves each band's corners onto the
 * cylinder (curlPoint) and fans them into the visible-side or other-side arrays (addBand).
 * onDrawFrame runs on the GL thread: it pulls changed bitmaps from the GLRichPage into GL
 * textures, then draws both arrays. The arrays are shared between the two threads and guarded by
 * the instance lock, which every public method holds.
 */
package com.bravano.vvportal.viewer.push.glrich;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page drawn by GLRichRenderer: a rectangle in renderer (GL) coordinates, its GLRichPage
 * textures and its curl.
 *
 * A curl wraps the page around a cylinder of the given radius whose axis passes through the curl
 * position, perpendicular to the curl direction. Measured along the direction from the curl
 * position, the page at distance a >= 0 stays flat; the part behind it (a < 0) rolls onto the
 * cylinder for half a turn (pi * radius) and the rest lies flipped over the flat part. Seen from
 * above (orthographic), the flat part and the lower half of the cylinder show the page's visible
 * side, the upper half and the flipped part its other side. The cylinder is cut into
 * maxCurlSplits strips.
 *
 * The visible side is the front texture, or with setFlipTexture(true) the back texture mirrored
 * left to right (a page lying face down, such as the left page of a spread). The other side shows
 * on the curled part only while setCurlTexture(true); otherwise that part is plain white.
 */
public class GLRichMesh {

    /** Floats per polygon vertex while building: x, y, s, t. */
    private static final int VERTEX_SIZE = 4;

    /**
     * At least 1, because it divides the curl length and sizes the arrays.
     */
    private final int mMaxCurlSplits;
    private final RectF mRect = new RectF();
    private boolean mFlipTexture;
    private boolean mCurlTexture;
    /**
     * Handed out through getTexturePage; it has its own lock, and takeTextures is the only way its
     * bitmaps reach the GL textures.
     */
    private final GLRichPage mTexturePage = new GLRichPage();

    private boolean mCurled;
    private final PointF mCurlPos = new PointF();
    private final PointF mCurlDir = new PointF();
    /**
     * Never negative, because curl clamps it. At 0 no cylinder strips are built and the back part
     * folds straight over.
     */
    private double mCurlRadius;

    /** Triangles of the visible side and of the other side: x, y and s, t (page units, t down). */
    private final float[] mFrontVertices;
    private final float[] mFrontTexCoords;
    /**
     * Counts are vertices, not floats; each vertex takes two floats in the arrays above.
     */
    private int mFrontCount;
    private final float[] mBackVertices;
    private final float[] mBackTexCoords;
    private int mBackCount;

    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTexCoordBuffer;

    /** GL thread state: texture names per side, whether a side has a texture, its used area. */
    private int[] mTextureIds;
    private final boolean[] mHasTexture = new boolean[2];
    private final RectF[] mTextureRects = {new RectF(), new RectF()};
    private final float[] mMatrixValues = new float[9];

    /** Work polygons for clipping the page into bands. */
    private final float[] mPolygon = new float[8 * VERTEX_SIZE];
    private final float[] mClipped = new float[8 * VERTEX_SIZE];
    private final float[] mBand = new float[8 * VERTEX_SIZE];

    public GLRichMesh(int maxCurlSplits) {
        mMaxCurlSplits = Math.max(maxCurlSplits, 1);
        // Each band is the page rectangle cut by two lines: at most 6 corners, 4 triangles.
        int maxTriangleVertices = (mMaxCurlSplits + 2) * 4 * 3;
        // Worked size: 10 splits give (10 + 2) * 12 = 144 vertices, or 288 floats per array; the 2
        // extra bands are the flat part and the flipped part.
        mFrontVertices = new float[maxTriangleVertices * 2];
        mFrontTexCoords = new float[maxTriangleVertices * 2];
        mBackVertices = new float[maxTriangleVertices * 2];
        mBackTexCoords = new float[maxTriangleVertices * 2];
        // Direct buffers in native byte order with 4 bytes per float, because glVertexPointer
        // reads memory outside the Java heap.
        mVertexBuffer = ByteBuffer.allocateDirect(maxTriangleVertices * 2 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTexCoordBuffer = ByteBuffer.allocateDirect(maxTriangleVertices * 2 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The rect is still empty here, so both counts stay 0 until setRect.
        buildMesh();
    }

    public GLRichPage getTexturePage() {
        return mTexturePage;
    }

    /**
     * Places the page; top is the upper edge (the larger y). A curl in progress is kept.
     */
    public synchronized void setRect(RectF rect) {
        mRect.set(rect);
        buildMesh();
    }

    public synchronized void setFlipTexture(boolean flipTexture) {
        mFlipTexture = flipTexture;
        buildMesh();
    }

    public synchronized void setCurlTexture(boolean curlTexture) {
        // No rebuild is needed, because this only decides at draw time whether the other-side
        // triangles are textured.
        mCurlTexture = curlTexture;
    }

    /**
     * Lays the page flat again.
     */
    public synchronized void reset() {
        mCurled = false;
        buildMesh();
    }

    /**
     * Forgets the GL textures after the GL context was lost; the next frame makes new ones and
     * loads the page's bitmaps again.
     */
    public synchronized void resetTexture() {
        // Only the names are dropped; the old texture objects are not deleted here.
        mTextureIds = null;
    }

    /**
     * Curls the page: curlPos is a point on the cylinder's axis, curlDir the unit direction in
     * which the page stays flat, radius the cylinder's radius (all in renderer coordinates).
     */
    public synchronized void curl(PointF curlPos, PointF curlDir, double radius) {
        mCurlPos.set(curlPos);
        mCurlDir.set(curlDir);
        // A negative radius is clamped to 0, which folds the page without a cylinder.
        mCurlRadius = Math.max(radius, 0);
        mCurled = true;
        buildMesh();
    }

    /**
     * Draws the page with the renderer's zoom and pan: transform maps renderer coordinates by
     * scale and translation. At the minimum scale it holds no zoom or pan, so it is left out.
     */
    public synchronized void onDrawFrame(GL10 gl, Matrix transform, boolean isMinScale) {
        // Textures are loaded first so the drawing below binds names that exist; on the first
        // frame this also uploads whatever bitmaps the page holds.
        loadTextures(gl);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Push and pop keep the zoom and pan from leaking into whatever is drawn after this page.
        gl.glPushMatrix();
        if (!isMinScale) {
            transform.getValues(mMatrixValues);
            // Translate, then scale, so a point p ends at scale * p + trans, the same mapping as
            // the Matrix values read here.
            gl.glTranslatef(mMatrixValues[Matrix.MTRANS_X], mMatrixValues[Matrix.MTRANS_Y], 0);
            gl.glScalef(mMatrixValues[Matrix.MSCALE_X], mMatrixValues[Matrix.MSCALE_Y], 1);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        // With a flipped texture the back bitmap is the visible side, and the front bitmap shows
        // on the curl.
        int visibleSide = mFlipTexture ? GLRichPage.SIDE_BACK : GLRichPage.SIDE_FRONT;
        int otherSide = mFlipTexture ? GLRichPage.SIDE_FRONT : GLRichPage.SIDE_BACK;
        // The other side lies above the visible side (the flipped part rests on the flat part),
        // so it is drawn last.
        drawTriangles(gl, mFrontVertices, mFrontTexCoords, mFrontCount, visibleSide, true);
        drawTriangles(gl, mBackVertices, mBackTexCoords, mBackCount, otherSide, mCurlTexture);

        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glPopMatrix();
    }

    private void drawTriangles(GL10 gl, float[] vertices, float[] texCoords, int count, int side,
                               boolean textured) {
        if (count == 0) {
            return;
        }
        // Sides are numbered 1 and 2, so their array slots are 0 and 1.
        int index = side - 1;
        // A side that is untextured or not yet loaded falls back to the plain white colour set
        // below.
        if (textured && mHasTexture[index]) {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureIds[index]);
            // Page units (0..1) cover only the part of the power-of-two texture the bitmap fills.
            RectF used = mTextureRects[index];
            gl.glMatrixMode(GL10.GL_TEXTURE);
            gl.glLoadIdentity();
            // Example: a 600 x 800 bitmap in a 1024 x 1024 texture has a used area of 0.586 x
            // 0.781, so page coordinate s = 1 samples at 0.586.
            gl.glScalef(used.right, used.bottom, 1);
            // Switch back to modelview; otherwise the glPopMatrix at the end of onDrawFrame would
            // act on the texture stack.
            gl.glMatrixMode(GL10.GL_MODELVIEW);
        } else {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
        // Full white, so under the default modulate mode textures show unchanged and untextured
        // triangles are white.
        gl.glColor4f(1f, 1f, 1f, 1f);

        mVertexBuffer.clear();
        // Two floats per vertex; the position is reset to 0 so GL reads from the start.
        mVertexBuffer.put(vertices, 0, count * 2).position(0);
        mTexCoordBuffer.clear();
        mTexCoordBuffer.put(texCoords, 0, count * 2).position(0);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, count);
    }

    /**
     * Makes the texture names when there are none (first frame, lost context) and uploads the
     * page's bitmaps when they changed.
     */
    private void loadTextures(GL10 gl) {
        boolean newTextures = false;
        if (mTextureIds == null) {
            mTextureIds = new int[2];
            // Two names: slot 0 holds the front and slot 1 the back.
            gl.glGenTextures(2, mTextureIds, 0);
            for (int id : mTextureIds) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                // Clamp to edge keeps sampling at the page borders from wrapping round to the
                // opposite edge.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            }
            newTextures = true;
        }
        // Null means nothing changed, and the textures already uploaded stay.
        Bitmap[] bitmaps = mTexturePage.takeTextures(newTextures);
        if (bitmaps == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            // A side without a bitmap is marked untextured, so it draws white whatever its texture
            // still holds.
            mHasTexture[i] = loadTexture(gl, mTextureIds[i], bitmaps[i], mTextureRects[i]);
        }
    }

    /**
     * Uploads bitmap into texture id. GL ES 1.0 wants power-of-two sizes, so the bitmap is drawn
     * into the top left of such a bitmap; usedRect receives the part it fills (0..1). Returns
     * false, uploading nothing, for a missing or recycled bitmap.
     */
    private static boolean loadTexture(GL10 gl, int id, Bitmap bitmap, RectF usedRect) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example: 600 x 800 gives 1024 x 1024, while a 512 x 512 bitmap is uploaded as it is.
        int textureWidth = nextPowerOfTwo(width);
        int textureHeight = nextPowerOfTwo(height);
        Bitmap texture = bitmap;
        if (textureWidth != width || textureHeight != height) {
            // getConfig can return null for some bitmap formats, and ARGB_8888 is then used.
            Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
            texture = Bitmap.createBitmap(textureWidth, textureHeight, config);
            // Drawn at 0,0 so the image sits in the top left, matching the used rectangle, which
            // starts at 0,0.
            new Canvas(texture).drawBitmap(bitmap, 0, 0, null);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, id);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
        if (texture != bitmap) {
            // Only the padded copy is recycled; the caller's bitmap is left alone.
            texture.recycle();
        }
        usedRect.set(0, 0, (float) width / textureWidth, (float) height / textureHeight);
        return true;
    }

    private static int nextPowerOfTwo(int n) {
        int power = 1;
        // n <= 1 gives 1; otherwise the result is the smallest power of two that is at least n,
        // e.g. 600 gives 1024.
        while (power < n) {
            power <<= 1;
        }
        return power;
    }

    /**
     * Rebuilds the triangles from the rect, the texture flip and the curl.
     */
    private void buildMesh() {
        mFrontCount = 0;
        mBackCount = 0;
        float width = mRect.right - mRect.left;
        // Top is the larger y, so height is positive for a normally placed page; an empty rect
        // leaves both counts at 0.
        float height = mRect.top - mRect.bottom;
        if (width == 0 || height == 0) {
            return;
        }
        // The page rectangle, corners in order, with texture coordinates (t = 0 at the top edge).
        setCorner(0, mRect.left, mRect.top);
        setCorner(1, mRect.right, mRect.top);
        setCorner(2, mRect.right, mRect.bottom);
        setCorner(3, mRect.left, mRect.bottom);
        if (!mCurled) {
            // Flat page: one band of 4 corners, giving two triangles, all on the visible side.
            addBand(mPolygon, 4, true);
            return;
        }
        double curlLength = Math.PI * mCurlRadius;
        // Flat part: a >= 0.
        int count = clip(mPolygon, 4, mClipped, 0, true);
        addBand(mClipped, count, true);
        // The cylinder, strip by strip from the axis backwards; strips past its quarter turn face
        // the other way.
        if (curlLength > 0) {
            for (int i = 0; i < mMaxCurlSplits; i++) {
                // Example: radius 20 and 10 splits give a curl length of 62.8, and strip i = 3
                // spans a from -18.8 to -25.1.
                double high = -curlLength * i / mMaxCurlSplits;
                double low = -curlLength * (i + 1) / mMaxCurlSplits;
                count = clip(mPolygon, 4, mClipped, high, false);
                count = clip(mClipped, count, mBand, low, true);
                // Strips whose centre lies before the quarter turn go to the visible side: with 10
                // splits, strips 0 to 4 are visible and strips 5 to 9 show the other side.
                addBand(mBand, count, (i + 0.5) / mMaxCurlSplits < 0.5);
            }
        }
        // Flipped part: a <= -curlLength.
        count = clip(mPolygon, 4, mClipped, -curlLength, false);
        addBand(mClipped, count, false);
    }

    private void setCorner(int index, float x, float y) {
        // s and t run from 0 to 1 over the page, with the left edge at s = 0 and the top edge at t
        // = 0. With a flipped texture s is mirrored, so the left corners sample the right of the
        // bitmap.
        float s = (x - mRect.left) / (mRect.right - mRect.left);
        float t = (mRect.top - y) / (mRect.top - mRect.bottom);
        int o = index * VERTEX_SIZE;
        mPolygon[o] = x;
        mPolygon[o + 1] = y;
        mPolygon[o + 2] = mFlipTexture ? 1f - s : s;
        mPolygon[o + 3] = t;
    }

    /** Distance of (x, y) from the curl position along the curl direction. */
    private double along(float x, float y) {
        // A dot product with curlDir, which is a true distance only when curlDir has unit length.
        // Example: position (0,0) and direction (1,0) give 30 for the point (30,5).
        return (x - mCurlPos.x) * mCurlDir.x + (y - mCurlPos.y) * mCurlDir.y;
    }

    /**
     * Clips the convex polygon in (count corners) to the side of the line a = limit where
     * a >= limit (keepAbove) or a <= limit, writing it to out; returns the new corner count.
     */
    private int clip(float[] in, int count, float[] out, double limit, boolean keepAbove) {
        int outCount = 0;
        for (int i = 0; i < count; i++) {
            int p = i * VERTEX_SIZE;
            // Edges wrap round, so the last corner pairs with the first.
            int q = ((i + 1) % count) * VERTEX_SIZE;
            double dp = along(in[p], in[p + 1]) - limit;
            double dq = along(in[q], in[q + 1]) - limit;
            // Points exactly on the line count as inside on both sides, so neighbouring bands
            // share their boundary corners.
            boolean pInside = keepAbove ? dp >= 0 : dp <= 0;
            boolean qInside = keepAbove ? dq >= 0 : dq <= 0;
            if (pInside) {
                System.arraycopy(in, p, out, outCount * VERTEX_SIZE, VERTEX_SIZE);
                outCount++;
            }
            if (pInside != qInside) {
                // The fraction of the edge at which it crosses the line: dp = 3 and dq = -1 give f
                // = 0.75. All four floats, including the texture coordinates, are interpolated, so
                // the texture stays continuous.
                float f = (float) (dp / (dp - dq));
                int o = outCount * VERTEX_SIZE;
                for (int k = 0; k < VERTEX_SIZE; k++) {
                    out[o + k] = in[p + k] + (in[q + k] - in[p + k]) * f;
                }
                outCount++;
            }
        }
        // A convex polygon clipped by one line stays convex, which the fan in addBand needs.
        return outCount;
    }

    /**
     * Curls the corners of one band into place and adds the band as a triangle fan to the
     * visible side's or the other side's triangles.
     */
    private void addBand(float[] polygon, int count, boolean visibleSide) {
        // Fewer than 3 corners means the band misses the page or only touches it at an edge or a
        // point.
        if (count < 3) {
            return;
        }
        float[] vertices = visibleSide ? mFrontVertices : mBackVertices;
        float[] texCoords = visibleSide ? mFrontTexCoords : mBackTexCoords;
        int n = visibleSide ? mFrontCount : mBackCount;
        // Fan from corner 0: k corners give k - 2 triangles; e.g. 5 corners give (0,1,2), (0,2,3)
        // and (0,3,4).
        for (int i = 1; i < count - 1; i++) {
            int[] corners = {0, i, i + 1};
            for (int corner : corners) {
                int o = corner * VERTEX_SIZE;
                float x = polygon[o];
                float y = polygon[o + 1];
                if (mCurled) {
                    // Shared corners are curled again for each triangle; texture coordinates stay
                    // those of the flat page.
                    PointF curled = curlPoint(x, y);
                    x = curled.x;
                    y = curled.y;
                }
                vertices[n * 2] = x;
                vertices[n * 2 + 1] = y;
                texCoords[n * 2] = polygon[o + 2];
                texCoords[n * 2 + 1] = polygon[o + 3];
                n++;
            }
        }
        if (visibleSide) {
            mFrontCount = n;
        } else {
            mBackCount = n;
        }
    }

    /**
     * Where a point of the flat page lands after the curl, seen from above.
     */
    private PointF curlPoint(float x, float y) {
        double dx = mCurlDir.x;
        double dy = mCurlDir.y;
        double a = along(x, y);
        // Distance along the axis (the normal (-dy, dx)); it is not changed by the curl.
        double b = -(x - mCurlPos.x) * dy + (y - mCurlPos.y) * dx;
        double curlLength = Math.PI * mCurlRadius;
        double curledA;
        if (a >= 0) {
            curledA = a;
        } else if (a <= -curlLength) {
            // Past the half turn the page runs back the other way: a = -curlLength - 10 lands at
            // +10, over the flat part.
            curledA = -(curlLength + a);
        } else {
            // On the cylinder, seen from above: a = -pi * r / 2 (a quarter turn) gives -r, the
            // furthest back any point reaches, and a = -pi * r comes back to 0.
            curledA = mCurlRadius * Math.sin(a / mCurlRadius);
        }
        // Converts back to x, y: curledA along (dx, dy) plus b along (-dy, dx).
        return new PointF((float) (mCurlPos.x + curledA * dx - b * dy),
                (float) (mCurlPos.y + curledA * dy + b * dx));
    }
}
