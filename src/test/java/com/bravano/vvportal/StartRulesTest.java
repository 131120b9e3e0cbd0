/*
 * Checks the stored data the start depends on: where initDeviceToken takes the device token from,
 * and how DAO keeps the member and device rows. The tests read the tables directly through DBTool
 * and close the cursor and the database after each query, so what they check is what was written,
 * not what DAO reads back.
 */
package com.bravano.vvportal;

import com.bravano.vvportal.entity.Member;
import com.bravano.vvportal.tools.FileTool;
import com.bravano.vvportal.tools.MD5;
import com.bravano.vvportal.tools.dbtool.DBTool;
import com.bravano.vvportal.worker.InitDeviceModel;
import com.bravano.vvportal.worker.dbworker.DAO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.sqlcipher.Cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the start rests on: the device token's sources, the member and device rows. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
	@Before
	public void setUp() {
		AppRunner.prepare();
	}

	private static void writeTokenFile(String text) throws Exception {
		Files.write(FileTool.getTokenFile().toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** device_create_time and sendcheck of the one device row. */
	private static String deviceRow() {
		Cursor c = DBTool.getInstance().rawQuery("SELECT device_create_time, sendcheck FROM device", null);
		try {
			// Exactly one device row may exist; a second put replaces the first instead of adding
			// a row.
			assertEquals(1, c.getCount());
			c.moveToNext();
			// Gives "time/sendcheck"; for example, putDeviceToken("t2", "20") gives "20/1".
			return c.getString(0) + "/" + c.getInt(1);
		} finally {
			c.close();
			DBTool.getInstance().closeDatabase();
		}
	}

	@Test
	public void deviceTokenComesFromDatabaseThenTokenFileElseNew() throws Exception {
		// nothing stored: a new token, written to the file as token_time
		String made = InitDeviceModel.initDeviceToken("t");
		assertTrue(made.matches("[0-9a-f]{32}"));
		String file = new String(Files.readAllBytes(FileTool.getTokenFile().toPath()), StandardCharsets.UTF_8);
		// The file holds the token, then "_", then a decimal time, and the file-only step below
		// splits it apart at that "_".
		assertTrue(file, file.matches(made + "_[0-9]+"));

		// the database wins over the file
		writeTokenFile("feedfacefeedfacefeedfacefeedface_1700000000000");
		// Changing the file has no effect while a device row still exists.
		assertEquals(made, InitDeviceModel.initDeviceToken("t"));

		// file only: token and time split at "_"
		DBTool.getInstance().delete("device", null, null);
		// With every device row deleted only the file is left; the part before "_" is returned,
		// and the part after it becomes device_create_time.
		assertEquals("feedfacefeedfacefeedfacefeedface", InitDeviceModel.initDeviceToken("t"));
		// sendcheck 1 means that the token read from the file is stored as not yet known to the
		// server.
		assertEquals("1700000000000/1", deviceRow());
	}

	private static Member member(int id, int status, long loginTime, int type) {
		// Only id, status, loginTime and type change between members; the names are built from the
		// id and the other fields are fixed filler.
		return new Member(id, "n" + id, "a" + id, "", "", "", 0, "", 0, 1, status, loginTime, type, 1, "");
	}

	@Test
	public void memberAndDeviceRows() throws Exception {
		DAO dao = DAO.getInstance();
		// a member who logs in becomes the last login; the others drop to status 2
		dao.putMember(member(7, 1, 200, 1));
		dao.putMember(member(8, 1, 300, 1));
		// Member 7 is put again with the later time 400, so it becomes the last login ahead of
		// member 8 at 300.
		dao.putMember(member(7, 1, 400, 1));
		assertEquals(7, dao.getLastLoginMember().id);
		assertEquals(400, dao.getLastLoginMember().loginTime);
		// After the three puts only one row may still have status 1.
		Cursor c = DBTool.getInstance().rawQuery("SELECT member_id FROM member WHERE member_login_status = 1", null);
		assertEquals(1, c.getCount());
		c.close();
		DBTool.getInstance().closeDatabase();

		// one device row; sendcheck 1 until the server has the token, then 2
		dao.putDeviceToken("t1", "10");
		dao.putDeviceToken("t2", "20");
		assertEquals("t2", dao.getDeviceToken());
		assertEquals("20/1", deviceRow());
		// Only sendcheck changes; the time stays "20".
		dao.updateDeviceToken();
		assertEquals("20/2", deviceRow());
	}
}
