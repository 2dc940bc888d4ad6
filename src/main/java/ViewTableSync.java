/*
 * Copies every row of the PostgreSQL view TB_USER_INFO into the MySQL member table, so that member
 * mirrors the view. main loads conf.properties from the single base-directory argument into the
 * shared static config. It then calls getUserViewtable, which returns the rows as maps, and passes
 * them to dbUserInsert. In one transaction, dbUserInsert sets USE_YN to 'N' for every member with
 * AUTH_CD 'CD0103', then inserts or updates each row with USE_YN 'Y'. Any failure exits with
 * status 1, and log appends progress to a monthly file under the base directory.
 */
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ViewTableSync {
	/**
	 * Created in main and filled from conf.properties before either database method reads
	 * connection settings from it.
	 */
	private static Config config;
	/**
	 * Shared by both database methods; each rebuilds it from its own properties just before
	 * connecting, so neither relies on the other's value.
	 */
	private static String connectionUrl = "";
	static String module_name = "SyncDirectoryViewTable";
	/**
	 * Root for conf.properties and the log folder; log builds its path from this, so main assigns
	 * it before the first log call.
	 */
	static String baseDirectory = null;

	public static void main(String[] args) {

		config = new Config();

		// Exactly one argument is accepted; usage exits the JVM with status 1, so nothing after it
		// runs.
		if (args.length != 1) {
			usage(module_name);
			return;
		}
		baseDirectory = args[0];
		if (baseDirectory == null)
			usage(module_name);
		// A missing or unreadable conf.properties throws IOException here and ends in the catch
		// below with exit status 1.
		try {
			// DB 접속 정보가 저장된 conf.properties
			config.setProperties(baseDirectory + File.separator
					+ "conf.properties");

			log("user Sync Start!!");

			ArrayList<HashMap<String, Object>> arrUserInfo = getUserViewtable();
			// A failed read returns null, so no member is reset from an empty or partial list.
			if (arrUserInfo == null)
				System.exit(1);
			log("get user numbers : " + arrUserInfo.size());
			System.out.println("user numbers : " + arrUserInfo.size());
			// dbUserInsert has logged its failure; status 1 tells the caller nothing was synced.
			if (!dbUserInsert(arrUserInfo))
				System.exit(1);
			log("member Insert Complete!");
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Returns one map per view row, with every value a String or null; on any exception it logs
	 * and returns null, never the rows read so far.
	 */
	private static ArrayList<HashMap<String, Object>> getUserViewtable() {
		Connection con = null;
		Statement stmt = null;
		ResultSet rs = null;

		ArrayList<HashMap<String, Object>> arrUserInfo = new ArrayList<HashMap<String, Object>>();
		connectionUrl = "jdbc:postgresql://"
			+ config.getPropertiesValue("postgresql_server")
			+ ":"
			+ config.getPropertiesValue("postgresql_port")
			+ "/"
			+ config.getPropertiesValue("postgresql_database_name");
		
		System.out.println(connectionUrl);
		
		try {
			// The driver class name comes from configuration; an unknown name throws
			// ClassNotFoundException, and the method returns null.
			Class.forName(config.getPropertiesValue("postgresql_driver"));
			con = DriverManager.getConnection(connectionUrl,
					config.getPropertiesValue("postgresql_user"),
					config.getPropertiesValue("postgresql_password"));
			System.out.println("Connection success!");

			System.out.println("Get user information from view of TB_USER_INFO");

			// The hyphenated column "E-MAIL" must be double-quoted to be a valid identifier, and
			// the alias EMAIL is what the loop reads back.
			String SQL = " SELECT  USER_ID," +
							"  USER_NAME," +
							"  DEPT_CODE ," +
							"  DEPT_NAME ," +
							"  DUTY_CODE ," +
							"  DUTY_NAME ," +
							"  \"E-MAIL\" AS EMAIL," +
							"  USER_CLASSI_CODE ," +
							"  GROUP_CODE ," +
							"  DETAIL_CODE ," +
							"  USER_CLASSI_NAME  ," +
							"  LOCATION_CODE  ," +
							"  LOCATION_NAME  ," +
							"  POS_CODE  ," +
							"  POS_NAME  ," +
							"  POS_LEVEL  ," +
							"  ENGLISH_NAME  ," +
							"  Language_Code  ," +
							"  dept_name_eng  ," +
							"  duty_name_eng   ," +
							"  pos_name_eng   ," +
							"  location_name_eng   ," +
							"  user_classi_name_eng    ," +
							"  sg_permission    "+
							" FROM  TB_USER_INFO ";

			System.out.println(SQL);
			stmt = con.createStatement();
			rs = stmt.executeQuery(SQL);

			System.out.println("result >>");
			while (rs.next()) {
				// These map keys are the ones dbUserInsert looks up; if either side is renamed,
				// the lookup returns null and an empty string is written without any error.
				HashMap<String, Object> rsHm = new HashMap<String, Object>();
				rsHm.put("USER_ID", rs.getString("USER_ID"));
				rsHm.put("USER_NAME", rs.getString("USER_NAME"));
				rsHm.put("DEPT_CODE", rs.getString("DEPT_CODE"));
				rsHm.put("DEPT_NAME", rs.getString("DEPT_NAME"));
				rsHm.put("DUTY_CODE", rs.getString("DUTY_CODE"));
				rsHm.put("DUTY_NAME", rs.getString("DUTY_NAME"));
				// Read through the EMAIL alias but stored under "E-MAIL", the key dbUserInsert
				// expects.
				rsHm.put("E-MAIL", rs.getString("EMAIL"));
				rsHm.put("USER_CLASSI_CODE", rs.getString("USER_CLASSI_CODE"));
				rsHm.put("GROUP_CODE", rs.getString("GROUP_CODE"));
				rsHm.put("DETAIL_CODE", rs.getString("DETAIL_CODE"));
				rsHm.put("USER_CLASSI_NAME", rs.getString("USER_CLASSI_NAME"));
				rsHm.put("LOCATION_CODE", rs.getString("LOCATION_CODE"));
				rsHm.put("LOCATION_NAME", rs.getString("LOCATION_NAME"));
				rsHm.put("POS_CODE", rs.getString("POS_CODE"));
				rsHm.put("POS_NAME", rs.getString("POS_NAME"));
				rsHm.put("POS_LEVEL", rs.getString("POS_LEVEL"));
				rsHm.put("ENGLISH_NAME", rs.getString("ENGLISH_NAME"));
				rsHm.put("Language_Code", rs.getString("Language_Code"));
				rsHm.put("dept_name_eng", rs.getString("dept_name_eng"));
				rsHm.put("duty_name_eng", rs.getString("duty_name_eng"));
				rsHm.put("pos_name_eng", rs.getString("pos_name_eng"));
				rsHm.put("location_name_eng", rs.getString("location_name_eng"));
				rsHm.put("user_classi_name_eng", rs.getString("user_classi_name_eng"));
				rsHm.put("sg_permission", rs.getString("sg_permission"));
				arrUserInfo.add(rsHm);
			}

		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
			log(cnfe.toString());
			return null;
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			log(sqle.toString());
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			log(e.toString());
			return null;
		} finally {
			// Resources close in reverse order of opening, and close failures are swallowed so
			// they never change the returned list or null.
			if (rs != null)
				try {
					rs.close();
				} catch (Exception e) {
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (Exception e) {
				}
			if (con != null)
				try {
					con.close();
				} catch (Exception e) {
				}

		}

		return arrUserInfo;
	}

	/**
	 * Returns true only when the reset, every upsert and the commit succeed and cleanup raises no
	 * SQLException; otherwise it logs and returns false. An empty list still runs the reset and
	 * commits, leaving every CD0103 member at USE_YN 'N'.
	 */
	static boolean dbUserInsert(ArrayList<HashMap<String, Object>> arrValues) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		boolean result = false;

		// Every placeholder is "?": 25 in the VALUES list and 25 in the ON DUPLICATE KEY UPDATE
		// list, so each row binds parameters 1 to 50.
		String nonEncryptField = "?";
		// 퇴사자 USE_YN = N
		String initSQL = "update member set USE_YN = 'N' where AUTH_CD = 'CD0103'";
		// 입력 or 업데이트
		// DISPLAYNAME 는 사용자명 / 부서명 합쳐서 처리
		// USE_YN 은 전체 Y
		String fullSQL = "insert into member (MEMBER_ID, MEMBER_NM, DISPLAYNAME, EMAIL, DEPT_CD, DEPT_NM, "
				+ "GRADE_CD, GRADE_NM, USER_CLASSI_CODE, USER_CLASSI_NAME, GROUP_CODE, DETAIL_CODE, "
				+ "LOCATION_CODE, LOCATION_NAME, POS_CODE, POS_NAME, POS_LEVEL, Language_Code, dept_name_eng, duty_name_eng, "
				+ "pos_name_eng, location_name_eng, user_classi_name_eng, sg_permission, MEMBER_NM_EN, USE_YN)"
				+ "values (" + nonEncryptField + ", " + nonEncryptField + ", "
				+ nonEncryptField + ", " + nonEncryptField + ", "
				+ nonEncryptField + ", " + nonEncryptField + " , "
				+ nonEncryptField + ", " + nonEncryptField + " , "
				+ nonEncryptField + " , " + nonEncryptField + ", "
				+ nonEncryptField + " , " + nonEncryptField + ", "
				+ nonEncryptField + " , " + nonEncryptField + " , "
				+ nonEncryptField + ", " + nonEncryptField + " , "
				+ nonEncryptField + ", " + nonEncryptField + " , "
				+ nonEncryptField + " , " + nonEncryptField + ", "
				+ nonEncryptField + " , " + nonEncryptField + ", "
				+ nonEncryptField + " , " + nonEncryptField + " , "
				+ nonEncryptField + ", 'Y')" + "ON DUPLICATE KEY UPDATE " + 
				"MEMBER_ID =" + nonEncryptField + ", " + 
				"MEMBER_NM =" + nonEncryptField + ", " + 
                "DISPLAYNAME = " + nonEncryptField + ", " + 
                "EMAIL = " + nonEncryptField + ", " + 
                "DEPT_CD = " + nonEncryptField + ", " + 
                "DEPT_NM = " + nonEncryptField + ", " + 
                "GRADE_CD = " + nonEncryptField + ", " + 
                "GRADE_NM = " + nonEncryptField + ", " + 
                "USER_CLASSI_CODE = " + nonEncryptField + ", " + 
                "USER_CLASSI_NAME = " + nonEncryptField + ", " + 
                "GROUP_CODE = " + nonEncryptField + ", " + 
                "DETAIL_CODE = " + nonEncryptField + ", " + 
                "LOCATION_CODE = " + nonEncryptField + ", " + 
                "LOCATION_NAME = " + nonEncryptField + ", " + 
                "POS_CODE = " + nonEncryptField + ", " + 
                "POS_NAME = " + nonEncryptField + ", " + 
                "POS_LEVEL = " + nonEncryptField + ", " + 
                "Language_Code = " + nonEncryptField + ", " + 
                "dept_name_eng = " + nonEncryptField + ", " + 
                "duty_name_eng = " + nonEncryptField + ", " + 
                "pos_name_eng = " + nonEncryptField + ", " + 
                "location_name_eng = " + nonEncryptField + ", " + 
                "user_classi_name_eng = " + nonEncryptField + ", " + 
                "sg_permission = " + nonEncryptField + ", " + 
                "MEMBER_NM_EN = " + nonEncryptField + ", " + 
                "USE_YN = 'Y'";
		
		System.out.println(fullSQL);

		try {
			connectionUrl = "jdbc:mysql://"
					+ config.getPropertiesValue("mysql_server") + ":"
					+ config.getPropertiesValue("mysql_port") + "/"
					+ config.getPropertiesValue("mysql_database_name");

			// The MySQL driver, host, port, database and credentials all come from mysql_ keys,
			// separate from the postgresql_ keys used for reading.
			Class.forName(config.getPropertiesValue("mysql_driver"));
			conn = DriverManager.getConnection(connectionUrl,
					config.getPropertiesValue("mysql_user"),
					config.getPropertiesValue("mysql_password"));
			// With auto-commit off, the reset and all upserts become visible together at commit or
			// are undone together on rollback.
			conn.setAutoCommit(false);

			// The reset runs before any upsert, so after commit only members present in the view
			// are back at 'Y'.
			pstmt = conn.prepareStatement(initSQL);
			pstmt.executeUpdate();
			pstmt.close();

			// One prepared statement is reused for every row; all 50 parameters are set each time,
			// so no value carries over from the previous row.
			pstmt = conn.prepareStatement(fullSQL);

			for (HashMap<String, Object> value : arrValues) {
				// For example USER_NAME "Ann" and DEPT_NAME "Sales" give "Ann / Sales"; if both
				// are null the result is " / ".
				String displayName = ((value.get("USER_NAME") == null) ? "" : value.get("USER_NAME").toString())
						+ " / "
						+ ((value.get("DEPT_NAME") == null) ? "" : value.get("DEPT_NAME").toString());

				// Parameters 1 to 25 follow the insert column order, with null map values bound as
				// empty strings rather than SQL NULL. DUTY_CODE and DUTY_NAME go to GRADE_CD and
				// GRADE_NM, and ENGLISH_NAME goes to MEMBER_NM_EN.
				pstmt.setString(1, (value.get("USER_ID") == null) ? ""
						: value.get("USER_ID").toString());
				pstmt.setString(2, (value.get("USER_NAME") == null) ? ""
						: value.get("USER_NAME").toString());
				pstmt.setString(3, displayName);
				pstmt.setString(4, (value.get("E-MAIL") == null) ? ""
						: value.get("E-MAIL").toString());
				pstmt.setString(5, (value.get("DEPT_CODE") == null) ? ""
						: value.get("DEPT_CODE").toString());
				pstmt.setString(6, (value.get("DEPT_NAME") == null) ? ""
						: value.get("DEPT_NAME").toString());
				pstmt.setString(7, (value.get("DUTY_CODE") == null) ? ""
						: value.get("DUTY_CODE").toString());
				pstmt.setString(8, (value.get("DUTY_NAME") == null) ? ""
						: value.get("DUTY_NAME").toString());
				pstmt.setString(9, (value.get("USER_CLASSI_CODE") == null) ? ""
						: value.get("USER_CLASSI_CODE").toString());
				pstmt.setString(10, (value.get("USER_CLASSI_NAME") == null) ? ""
						: value.get("USER_CLASSI_NAME").toString());
				pstmt.setString(11, (value.get("GROUP_CODE") == null) ? ""
						: value.get("GROUP_CODE").toString());
				pstmt.setString(12, (value.get("DETAIL_CODE") == null) ? ""
						: value.get("DETAIL_CODE").toString());
				pstmt.setString(13, (value.get("LOCATION_CODE") == null) ? ""
						: value.get("LOCATION_CODE").toString());
				pstmt.setString(14, (value.get("LOCATION_NAME") == null) ? ""
						: value.get("LOCATION_NAME").toString());
				pstmt.setString(15, (value.get("POS_CODE") == null) ? ""
						: value.get("POS_CODE").toString());
				pstmt.setString(16, (value.get("POS_NAME") == null) ? ""
						: value.get("POS_NAME").toString());
				pstmt.setString(17, (value.get("POS_LEVEL") == null) ? ""
						: value.get("POS_LEVEL").toString());
				pstmt.setString(18, (value.get("Language_Code") == null) ? ""
						: value.get("Language_Code").toString());
				pstmt.setString(19, (value.get("dept_name_eng") == null) ? ""
						: value.get("dept_name_eng").toString());
				pstmt.setString(20, (value.get("duty_name_eng") == null) ? ""
						: value.get("duty_name_eng").toString());
				pstmt.setString(21, (value.get("pos_name_eng") == null) ? ""
						: value.get("pos_name_eng").toString());
				pstmt.setString(22, (value.get("location_name_eng") == null) ? ""
						: value.get("location_name_eng").toString());
				pstmt.setString(23, (value.get("user_classi_name_eng") == null) ? ""
						: value.get("user_classi_name_eng").toString());
				pstmt.setString(24, (value.get("sg_permission") == null) ? ""
						: value.get("sg_permission").toString());
				pstmt.setString(25, (value.get("ENGLISH_NAME") == null) ? ""
						: value.get("ENGLISH_NAME").toString());

				// Parameters 26 to 50 repeat 1 to 25 in the same order for the update clause, so
				// an existing member gets the same values a new one would.
				pstmt.setString(26, (value.get("USER_ID") == null) ? ""
						: value.get("USER_ID").toString());
				pstmt.setString(27, (value.get("USER_NAME") == null) ? ""
						: value.get("USER_NAME").toString());
				pstmt.setString(28, displayName);
				pstmt.setString(29, (value.get("E-MAIL") == null) ? ""
						: value.get("E-MAIL").toString());
				pstmt.setString(30, (value.get("DEPT_CODE") == null) ? ""
						: value.get("DEPT_CODE").toString());
				pstmt.setString(31, (value.get("DEPT_NAME") == null) ? ""
						: value.get("DEPT_NAME").toString());
				pstmt.setString(32, (value.get("DUTY_CODE") == null) ? ""
						: value.get("DUTY_CODE").toString());
				pstmt.setString(33, (value.get("DUTY_NAME") == null) ? ""
						: value.get("DUTY_NAME").toString());
				pstmt.setString(34, (value.get("USER_CLASSI_CODE") == null) ? ""
						: value.get("USER_CLASSI_CODE").toString());
				pstmt.setString(35, (value.get("USER_CLASSI_NAME") == null) ? ""
						: value.get("USER_CLASSI_NAME").toString());
				pstmt.setString(36, (value.get("GROUP_CODE") == null) ? ""
						: value.get("GROUP_CODE").toString());
				pstmt.setString(37, (value.get("DETAIL_CODE") == null) ? ""
						: value.get("DETAIL_CODE").toString());
				pstmt.setString(38, (value.get("LOCATION_CODE") == null) ? ""
						: value.get("LOCATION_CODE").toString());
				pstmt.setString(39, (value.get("LOCATION_NAME") == null) ? ""
						: value.get("LOCATION_NAME").toString());
				pstmt.setString(40, (value.get("POS_CODE") == null) ? ""
						: value.get("POS_CODE").toString());
				pstmt.setString(41, (value.get("POS_NAME") == null) ? ""
						: value.get("POS_NAME").toString());
				pstmt.setString(42, (value.get("POS_LEVEL") == null) ? ""
						: value.get("POS_LEVEL").toString());
				pstmt.setString(43, (value.get("Language_Code") == null) ? ""
						: value.get("Language_Code").toString());
				pstmt.setString(44, (value.get("dept_name_eng") == null) ? ""
						: value.get("dept_name_eng").toString());
				pstmt.setString(45, (value.get("duty_name_eng") == null) ? ""
						: value.get("duty_name_eng").toString());
				pstmt.setString(46, (value.get("pos_name_eng") == null) ? ""
						: value.get("pos_name_eng").toString());
				pstmt.setString(47, (value.get("location_name_eng") == null) ? ""
						: value.get("location_name_eng").toString());
				pstmt.setString(48, (value.get("user_classi_name_eng") == null) ? ""
						: value.get("user_classi_name_eng").toString());
				pstmt.setString(49, (value.get("sg_permission") == null) ? ""
						: value.get("sg_permission").toString());
				pstmt.setString(50, (value.get("ENGLISH_NAME") == null) ? ""
						: value.get("ENGLISH_NAME").toString());

				// Each row executes on its own; an exception on any row skips the commit and rolls
				// back the reset and all earlier rows.
				pstmt.executeUpdate();

			} // for

			conn.commit();
			result = true;
		} catch (Exception e) {
			// When the connection was never opened, conn is null and only the exception is logged.
			if (conn != null)
				try {
					// Undoes the reset as well as any upserts, so the member table is left as it
					// was before the run.
					conn.rollback();
					log("ROLLBACK Complete!");
					log(e.toString());
					result = false;
				} catch (SQLException e2) {
					e2.printStackTrace();
					log(e2.toString());
					result = false;
				}
			else
				log(e.toString());
		} finally {
			// Auto-commit is restored before closing; an SQLException during cleanup sets result
			// to false even after a successful commit.
			try {
				if (conn != null)
					conn.setAutoCommit(true);
				if (pstmt != null)
					pstmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				log(e.toString());
				result = false;
			}
		}

		return result;
	} // dbUser

	/**
	 * Prints the expected invocation to standard error and exits with status 1, so it never
	 * returns to the caller.
	 */
	public static void usage(String _name) {
		System.err.println("Usage: java " + _name + " -D[base Directory]");
		System.exit(1);
	}

	/**
	 * Appends one line, prefixed with the current time, to log/log plus yyyyMM plus .txt under
	 * baseDirectory, so each month gets a new file. The message is echoed to standard output only
	 * after the write succeeds. Any exception is printed between dashed lines and never reaches
	 * the caller.
	 */
	static void log(String strLog) {
		String logPath = baseDirectory + File.separator + "log";
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMM");
		Date date = new Date();
		String fileNM = logPath + File.separator + "log" + fmt.format(date)
				+ ".txt";

		try {
			// mkdir creates only the last folder; if baseDirectory itself does not exist, the
			// FileWriter below throws and the message goes only to the console block.
			File dir = new File(logPath);
			if (!dir.exists())
				dir.mkdir();

			// The true flag opens the file in append mode, so earlier runs in the same month are
			// kept.
			FileWriter fw = new FileWriter(fileNM, true);
			fw.write("[" + date.toString() + "] ");
			fw.write(strLog + "\n");
			fw.close();
			System.out.println(strLog);

		} catch (Exception e) {
			System.out.println("---------------Log Exception---------------------");
			System.out.println(e.toString());
			System.out.println("-------------------------------------------------");
		}
	} // log
}
