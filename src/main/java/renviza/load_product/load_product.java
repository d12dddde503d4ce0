/*
 * Loads product records from a delimited file into a products table over JDBC. main reads
 * command-line switches through evalParam, builds the context properties from classpath resources,
 * then runs tFileInputDelimited_1Process, which opens the connection and insert statement, reads
 * each record into one reused row1Struct and inserts it. Per-component start and end times and
 * success flags go into static maps keyed by component name, and row counts go into globalMap. The
 * static currentComponent names the stage running when a failure occurs, and TalendException uses
 * it to call that component's matching _error method by reflection.
 */
package renviza.load_product;

import com.delimitedparser.DelimitedDataReader;
import com.delimitedparser.DelimitedDataReaderFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import routines.TalendString;

@SuppressWarnings("unused")
public class load_product {

	/**
	 * Holds the Default.properties values and serves as the fallback layer behind context, so a
	 * named context only has to list the keys it overrides.
	 */
	private static Properties defaultProps = new Properties();
	private static Properties context = new Properties();
	private final static String jobName = "load_product";
	private final static String projectName = "RENVIZA";
	/**
	 * Reassigned before each stage, including inside the record loop, so a thrown exception is
	 * charged to the stage that was running.
	 */
	private static String currentComponent = "";
	final static private Map<String, Long> start_Hash = new HashMap<String, Long>();
	final static private Map<String, Long> end_Hash = new HashMap<String, Long>();
	final static private Map<String, Boolean> ok_Hash = new HashMap<String, Boolean>();
	final static private Map<String, Object> globalMap = new HashMap<String, Object>();

	/**
	 * Wraps any failure of the process method together with the job instance, so that printing it
	 * can also run the failing component's error handler on that instance.
	 */
	private class TalendException extends Exception {

		private Exception e = null;
		private load_product c = null;

		private TalendException(load_product c, Exception e) {
			this.e = e;
			this.c = c;
		}

		@Override
		public void printStackTrace() {
			System.err.println("Exception in component " + currentComponent);

			e.printStackTrace();

			try {
				// call the "<component>_error" handler of the failing component
				for (Method m : this.getClass().getEnclosingClass().getMethods()) {
					// Matches the method name exactly, e.g. currentComponent "tMysqlOutput_1"
					// selects tMysqlOutput_1_error; getMethods lists only public methods, so a
					// handler must stay public to be found.
					if (m.getName().compareTo(currentComponent + "_error") == 0) {
						m.invoke(c, new Object[] {});
					}
				}

			} catch (SecurityException e) {
				// Any reflection failure just prints the wrapped exception again instead of
				// propagating.
				this.e.printStackTrace();
			} catch (IllegalArgumentException e) {
				this.e.printStackTrace();
			} catch (IllegalAccessException e) {
				this.e.printStackTrace();
			} catch (InvocationTargetException e) {
				this.e.printStackTrace();
			}
		}
	}

	/**
	 * Reached only through TalendException.printStackTrace, it records an end time for the failed
	 * component while its ok_Hash flag stays false.
	 */
	public void tFileInputDelimited_1_error() throws TalendException {

		end_Hash.put("tFileInputDelimited_1", Calendar.getInstance().getTimeInMillis());

	}

	public void tMysqlOutput_1_error() throws TalendException {

		end_Hash.put("tMysqlOutput_1", Calendar.getInstance().getTimeInMillis());

	}

	/**
	 * One instance is reused for every record; all eight fields are reassigned each time, so no
	 * value carries over from the previous row.
	 */
	private class row1Struct {
		private String id;
		private String nom;
		private String description;
		private String poids;
		private String prix_public_euro;
		private String caracteristique;
		private String txt_dispo;
		private String ecotaxe;
	}

	public void tFileInputDelimited_1Process() throws TalendException {
		Connection conn_tMysqlOutput_1 = null;
		PreparedStatement pstmt_tMysqlOutput_1 = null;
		DelimitedDataReader delReader_tFileInputDelimited_1 = null;
		try {

			row1Struct row1 = new row1Struct();

			/**
			 * [tMysqlOutput_1 begin ] start
			 */

			ok_Hash.put("tMysqlOutput_1", false);
			start_Hash.put("tMysqlOutput_1", Calendar.getInstance().getTimeInMillis());

			currentComponent = "tMysqlOutput_1";

			// Loads the driver class so DriverManager can resolve the jdbc:mysql URL; a missing
			// driver surfaces as ClassNotFoundException, wrapped below and charged to
			// tMysqlOutput_1.
			Class.forName("org.gjt.mm.mysql.Driver");
			String url_tMysqlOutput_1 = "jdbc:mysql://localhost:3306/talend";
			// The credentials are the context's dbUser and dbPwd.
			String dbUser_tMysqlOutput_1 = context.getProperty("dbUser");
			String dbPwd_tMysqlOutput_1 = context.getProperty("dbPwd");
			conn_tMysqlOutput_1 = DriverManager.getConnection(url_tMysqlOutput_1,
					dbUser_tMysqlOutput_1, dbPwd_tMysqlOutput_1);
			// A single prepared statement is reused for every row; placeholders 1 to 8 follow the
			// column order, which the setString calls below must match.
			pstmt_tMysqlOutput_1 = conn_tMysqlOutput_1
					.prepareStatement("INSERT INTO products (id,nom,description,poids,prix_public_euro,caracteristique,txt_dispo,ecotaxe) VALUES (?,?,?,?,?,?,?,?)");

			int nb_line_tMysqlOutput_1 = 0;
			int nb_line_update_tMysqlOutput_1 = 0;
			int nb_line_inserted_tMysqlOutput_1 = 0;
			int nb_line_deleted_tMysqlOutput_1 = 0;

			/**
			 * [tMysqlOutput_1 begin ] stop
			 */

			/**
			 * [tFileInputDelimited_1 begin ] start
			 */

			ok_Hash.put("tFileInputDelimited_1", false);
			start_Hash.put("tFileInputDelimited_1", Calendar.getInstance().getTimeInMillis());

			currentComponent = "tFileInputDelimited_1";

			{

				delReader_tFileInputDelimited_1 = DelimitedDataReaderFactory
						.createDelimitedDataReader("C:/Talend/products.csv", "windows-1252", ";", "\n", false);

				/**
				 * 跳过头行
				 */
				delReader_tFileInputDelimited_1.skipHeaders(1);

				// Each pass reads one data record after the skipped header and handles it fully,
				// read then insert, before the next is read.
				while (delReader_tFileInputDelimited_1.readRecord()) {
					String temp_tFileInputDelimited_1 = "";

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(0);
					// An empty field becomes null, so setString binds SQL NULL rather than an
					// empty string; e.g. a record "12;Chair;;..." leaves description null.
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.id = temp_tFileInputDelimited_1;

					} else {

						row1.id = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(1);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.nom = temp_tFileInputDelimited_1;

					} else {

						row1.nom = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(2);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.description = temp_tFileInputDelimited_1;

					} else {

						row1.description = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(3);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.poids = temp_tFileInputDelimited_1;

					} else {

						row1.poids = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(4);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.prix_public_euro = temp_tFileInputDelimited_1;

					} else {

						row1.prix_public_euro = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(5);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.caracteristique = temp_tFileInputDelimited_1;

					} else {

						row1.caracteristique = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(6);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.txt_dispo = temp_tFileInputDelimited_1;

					} else {

						row1.txt_dispo = null;

					}

					temp_tFileInputDelimited_1 = delReader_tFileInputDelimited_1.get(7);
					if (temp_tFileInputDelimited_1.length() > 0) {

						row1.ecotaxe = temp_tFileInputDelimited_1;

					} else {

						row1.ecotaxe = null;

					}

					/**
					 * [tFileInputDelimited_1 begin ] stop
					 */

					/**
					 * [tFileInputDelimited_1 main ] start
					 */

					currentComponent = "tFileInputDelimited_1";

					/**
					 * [tFileInputDelimited_1 main ] stop
					 */

					/**
					 * [tMysqlOutput_1 main ] start
					 */

					currentComponent = "tMysqlOutput_1";

					// Every column is bound as a string, so the database does any conversion of
					// poids, prix_public_euro or ecotaxe to a numeric type.
					pstmt_tMysqlOutput_1.setString(1, row1.id);

					pstmt_tMysqlOutput_1.setString(2, row1.nom);

					pstmt_tMysqlOutput_1.setString(3, row1.description);

					pstmt_tMysqlOutput_1.setString(4, row1.poids);

					pstmt_tMysqlOutput_1.setString(5, row1.prix_public_euro);

					pstmt_tMysqlOutput_1.setString(6, row1.caracteristique);

					pstmt_tMysqlOutput_1.setString(7, row1.txt_dispo);

					pstmt_tMysqlOutput_1.setString(8, row1.ecotaxe);

					// Each row is its own INSERT; with the JDBC default of auto-commit, rows
					// already inserted stay in the table if a later row fails.
					pstmt_tMysqlOutput_1.executeUpdate();

					// The total and insert counts grow. The updated and deleted counts are
					// published as 0.
					nb_line_tMysqlOutput_1++;
					nb_line_inserted_tMysqlOutput_1++;

					/**
					 * [tMysqlOutput_1 main ] stop
					 */

					/**
					 * [tFileInputDelimited_1 end ] start
					 */

					currentComponent = "tFileInputDelimited_1";

				}

				delReader_tFileInputDelimited_1.close();
				// The processed-record count is read after close, and covers records read by the
				// reader, not rows inserted.
				globalMap.put("tFileInputDelimited_1_NB_LINE", delReader_tFileInputDelimited_1.getProcessedRecordCount());

			}

			// The success flag is set only after the loop ends without an exception.
			ok_Hash.put("tFileInputDelimited_1", true);
			end_Hash.put("tFileInputDelimited_1", Calendar.getInstance().getTimeInMillis());

			/**
			 * [tFileInputDelimited_1 end ] stop
			 */

			/**
			 * [tMysqlOutput_1 end ] start
			 */

			currentComponent = "tMysqlOutput_1";

			pstmt_tMysqlOutput_1.close();
			conn_tMysqlOutput_1.close();

			// Counts are stored as boxed Integers under keys built from the component name plus a
			// suffix.
			globalMap.put("tMysqlOutput_1_NB_LINE", nb_line_tMysqlOutput_1);
			globalMap.put("tMysqlOutput_1_NB_LINE_UPDATED", nb_line_update_tMysqlOutput_1);
			globalMap.put("tMysqlOutput_1_NB_LINE_INSERTED", nb_line_inserted_tMysqlOutput_1);
			globalMap.put("tMysqlOutput_1_NB_LINE_DELETED", nb_line_deleted_tMysqlOutput_1);

			ok_Hash.put("tMysqlOutput_1", true);
			end_Hash.put("tMysqlOutput_1", Calendar.getInstance().getTimeInMillis());

			/**
			 * [tMysqlOutput_1 end ] stop
			 */

		} catch (Exception e) {
			// Every exception, checked or not, leaves here wrapped; neither ok_Hash flag is set to
			// true on this path.
			throw new TalendException(this, e);
		} finally {
			// On failure too, the reader, statement and connection are released; a second close
			// does nothing.
			try {
				if (delReader_tFileInputDelimited_1 != null) {
					delReader_tFileInputDelimited_1.close();
				}
				if (pstmt_tMysqlOutput_1 != null) {
					pstmt_tMysqlOutput_1.close();
				}
				if (conn_tMysqlOutput_1 != null) {
					conn_tMysqlOutput_1.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Set by evalParam; watch makes main print the elapsed run time.
	 */
	public static boolean watch = false;
	public static int portStats = 3334;
	public static int portTraces = 4334;

	public static String contextStr = "Default";
	public static String pid = "0";
	public static String rootPid = null;
	public static String fatherPid = null;
	/**
	 * Ends as "end" when the process returns normally and "failure" when it throws.
	 */
	public static String status = "";

	public static void main(String[] args) {
		for (String arg : args) {
			evalParam(arg);
		}
		// call job/subjob with an existing context, like: --context=production.
		// if without this parameter, will run with a default context.

		pid = TalendString.getAsciiRandomString(6);

		// Without --root_pid or --father_pid, both ids fall back to this run's own random pid.
		if (rootPid == null) {
			rootPid = pid;
		}
		if (fatherPid == null) {
			fatherPid = pid;
		}

		try {
			InputStream inContext = load_product.class.getClassLoader()
					.getResourceAsStream("renviza/load_product/contexts/Default.properties");
			if (inContext != null) {
				// defaultProps is in order to keep the original context value
				defaultProps.load(inContext);
				inContext.close();
				// Lookups on context fall back to defaultProps for any key the named context does
				// not set.
				context = new Properties(defaultProps);
			}
			// The named context is loaded over the defaults only when it differs from Default; a
			// missing resource leaves the defaults in effect.
			if (contextStr.compareTo("Default") != 0) {
				inContext = load_product.class.getClassLoader()
						.getResourceAsStream("renviza/load_product/contexts/" + contextStr + ".properties");
				if (inContext != null) {
					context.load(inContext);
					inContext.close();
				}
			}

		} catch (IOException ie) {
			// A read error is only reported; the job still runs with whatever properties were
			// loaded.
			System.err.println("Could not load context " + contextStr);
			ie.printStackTrace();
		}

		// Timing starts after context loading, so the printed duration covers only the process
		// method.
		long start = Calendar.getInstance().getTimeInMillis();

		load_product load_productClass = new load_product();
		try {
			load_productClass.tFileInputDelimited_1Process();
			status = "end";
		} catch (TalendException e) {
			status = "failure";

			// Calls the overridden printStackTrace, which also runs the failing component's _error
			// handler.
			e.printStackTrace();

		} finally {
			// The elapsed time prints on success and failure alike, but only with --watch.
			long end = Calendar.getInstance().getTimeInMillis();
			if (watch) {
				System.out.println((end - start) + " milliseconds");
			}
		}

	}

	/**
	 * Each prefix is cut off by its length, e.g. "--context=production" minus 10 characters gives
	 * "production"; unmatched arguments are ignored.
	 */
	public static void evalParam(String arg) {
		// startsWith means any argument beginning with --watch switches watching on.
		if (arg.startsWith("--watch")) {
			watch = true;
		} else if (arg.startsWith("--stat_port=")) {
			// A non-numeric port makes parseInt throw NumberFormatException, which main does not
			// catch.
			portStats = Integer.parseInt(arg.substring(12));
		} else if (arg.startsWith("--trace_port=")) {
			portTraces = Integer.parseInt(arg.substring(13));
		} else if (arg.startsWith("--context=")) {
			contextStr = arg.substring(10);
		} else if (arg.startsWith("--father_pid=")) {
			fatherPid = arg.substring(13);
		} else if (arg.startsWith("--root_pid=")) {
			rootPid = arg.substring(11);
		}
	}

}
