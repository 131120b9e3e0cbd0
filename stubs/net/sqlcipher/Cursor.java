// Stand-in for SQLCipher's net.sqlcipher.Cursor: its native library cannot load on a desktop JVM,
// so this wraps the cursor of the plain android.database.sqlite database.
package net.sqlcipher;

import android.database.CursorWrapper;

public class Cursor extends CursorWrapper {

	public Cursor(android.database.Cursor cursor) {
		super(cursor);
	}
}
