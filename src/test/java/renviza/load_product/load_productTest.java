/*
 * Integration tests that run load_product.main against a local MySQL database and a CSV file at a
 * fixed path, then check the job's static status, the rows in products and the captured console
 * output. Each test empties products first. System.out and System.err are swapped for in-memory
 * buffers around every run. Afterwards the static options that the job keeps between calls are
 * reset, so one test's flags cannot reach the next.
 */
package renviza.load_product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class load_productTest {

	/**
	 * Tests overwrite or delete this absolute path, so any real file kept there is lost.
	 */
	private static final Path INPUT = Paths.get("C:/Talend/products.csv");
	/**
	 * Eight semicolon-separated columns, matching the eight read back in rows(). The tests expect
	 * this header to produce no row.
	 */
	private static final String HEADER = "id;nom;description;poids;prix_public_euro;caracteristique;txt_dispo;ecotaxe\n";

	/**
	 * JUnit makes a new instance for each test, so these buffers start empty in every test and
	 * gather all runs within it.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	private Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/talend", "root", "root");
	}

	private void execute(String sql) throws Exception {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			stmt.execute(sql);
		}
	}

	/**
	 * Reads the first eight columns of every row as strings, ordered by id. A SQL NULL comes back
	 * as null, which loadsEveryRecord expects for an empty description.
	 */
	private List<List<String>> rows() throws Exception {
		List<List<String>> rows = new ArrayList<>();
		try (Connection conn = connect(); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM products ORDER BY id")) {
			while (rs.next()) {
				List<String> row = new ArrayList<>();
				for (int i = 1; i <= 8; i++) {
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private void writeInput(String text) throws Exception {
		Files.createDirectories(INPUT.getParent());
		// Writes windows-1252, so é is one byte. It only round-trips as Café if the job reads the
		// file with the same charset.
		Files.write(INPUT, text.getBytes("windows-1252"));
	}

	/**
	 * The finally block restores the real streams even when main throws, so later output is not
	 * swallowed.
	 */
	private void runJob(String... args) {
		PrintStream stdout = System.out, stderr = System.err;
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		try {
			load_product.main(args);
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
	}

	@BeforeEach
	void clearTable() throws Exception {
		execute("DELETE FROM products");
	}

	/**
	 * Puts back the values that evalParam can change, taken as their defaults, so the --watch and
	 * --context flags set here do not carry into later tests.
	 */
	@AfterEach
	void restoreStatics() {
		load_product.watch = false;
		load_product.portStats = 3334;
		load_product.portTraces = 4334;
		load_product.contextStr = "Default";
		load_product.rootPid = null;
		load_product.fatherPid = null;
	}

	@Test
	void loadsEveryRecord() throws Exception {
		writeInput(HEADER + "1;Caf\u00e9;Desc;1kg;9.99;Rouge;En stock;0.5\n2;Th\u00e9;;2kg;4.50;Vert;Rupture;0.1\n");

		// The unknown context name still ends with status "end". --watch is expected to print a
		// timing line that ends in "milliseconds".
		runJob("--watch", "--context=NoSuchContext");

		assertEquals("end", load_product.status);
		assertEquals(List.of(
				Arrays.asList("1", "Caf\u00e9", "Desc", "1kg", "9.99", "Rouge", "En stock", "0.5"),
				Arrays.asList("2", "Th\u00e9", null, "2kg", "4.50", "Vert", "Rupture", "0.1")), rows());
		assertTrue(out.toString().trim().endsWith("milliseconds"), out.toString());
	}

	@Test
	void reportsTheFailingComponent() throws Exception {
		// With no input file, the error is pinned to the reader component and nothing is inserted.
		Files.deleteIfExists(INPUT);
		runJob();
		assertEquals("failure", load_product.status);
		assertTrue(err.toString().contains("Exception in component tFileInputDelimited_1"), err.toString());
		assertEquals(0, rows().size());

		writeInput(HEADER + "1;Caf\u00e9;Desc;1kg;9.99;Rouge;En stock;0.5\n");
		err.reset();
		// Hiding the table makes the insert component fail. The finally block renames it back even
		// if the run throws, so clearTable and later tests still find products.
		execute("RENAME TABLE products TO products_away");
		try {
			runJob();
		} finally {
			execute("RENAME TABLE products_away TO products");
		}
		assertEquals("failure", load_product.status);
		assertTrue(err.toString().contains("Exception in component tMysqlOutput_1"), err.toString());

		err.reset();
		// A context with a bad password is expected to surface MySQL's access-denied message and
		// leave the table empty, although the input holds one row.
		runJob("--context=WrongPassword");
		assertEquals("failure", load_product.status);
		assertTrue(err.toString().contains("Access denied for user 'root'"), err.toString());
		assertEquals(0, rows().size());
	}

	private List<Object> options() {
		return Arrays.asList(load_product.watch, load_product.portStats, load_product.portTraces,
				load_product.contextStr, load_product.rootPid, load_product.fatherPid);
	}

	@Test
	void evalParamReadsTheOptions() {
		load_product.evalParam("--stat_port=3335");
		load_product.evalParam("--trace_port=4335");
		load_product.evalParam("--root_pid=root1");
		load_product.evalParam("--father_pid=father1");
		load_product.evalParam("--context=prod");
		// Snapshot of the six options, boxed at call time. The check below proves that an
		// unrecognised option changes none of them.
		List<Object> options = options();
		load_product.evalParam("--unknown=1");

		assertEquals(3335, load_product.portStats);
		assertEquals(4335, load_product.portTraces);
		assertEquals("root1", load_product.rootPid);
		assertEquals("father1", load_product.fatherPid);
		assertEquals("prod", load_product.contextStr);
		assertEquals(options, options());
		// A non-numeric port is not caught; the NumberFormatException reaches the caller.
		assertThrows(NumberFormatException.class, () -> load_product.evalParam("--stat_port=abc"));
	}
}
