/*
 * Checks the randomization test of independence in several ways: its p-value as the share of
 * simulated tables at least as extreme, a p-value cache that treats reordered columns as the same
 * table, seeded results that repeat across thread counts, and the NaN shortcut. It also checks
 * random tables that keep both margins, and a cache file written by one JVM and read by the next.
 * Caches and system properties are static, so they are reset around every test.
 */
package es.pelvefen.ei.sing.math.statistical.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CachedRandomizationTestOfIndependenceTest {
	private static final int[][] TABLE = { { 1, 4, 6 }, { 5, 2, 1 } };
	/**
	 * TABLE with its columns in the order 3, 1, 2, so a lookup keyed on the columns finds the same
	 * cache entry.
	 */
	private static final int[][] REORDERED = { { 6, 1, 4 }, { 1, 5, 2 } };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Running both before and after each test stops cache contents and properties from leaking
	 * between tests.
	 */
	@Before
	@After
	public void clearCaches() {
		CachedRandomizationTestOfIndependence.clearPValueCache();
		CachedRandomizationTestOfIndependence.clearChiCache();
		System.clearProperty(CachedRandomizationTestOfIndependence.KEY_NUMBER_OF_THREADS);
		System.clearProperty(CachedRandomizationTestOfIndependence.KEY_NUMBER_OF_SIMULATIONS);
	}

	@Test
	public void pValueIsTheShareOfSimulatedTablesAtLeastAsExtreme() throws InterruptedException {
		// Margins 5/5 and 5/5: the tables at least as extreme have 0, 1, 4 or 5 trues in the first
		// column, with hypergeometric probability 2 * (1 + 25) / 252.
		final double pValue = new CachedRandomizationTestOfIndependence(4000).test(new int[][] { { 1, 4 }, { 4, 1 } });

		assertEquals(52.0 / 252.0, pValue, 0.03);
	}

	@Test
	public void pValueIsSeededCachedByColumnsAndCleared() throws InterruptedException {
		// Changing the last argument from 7 to 8 changes the result at the end of this test, so
		// that argument sets the seed.
		final double pValue = new CachedRandomizationTestOfIndependence(500, 20, 7).test(TABLE);
		// Zero simulations give 0 / 0 unless the p-value comes from the cache.
		assertEquals(pValue, new CachedRandomizationTestOfIndependence(0).test(REORDERED), 0.0);

		CachedRandomizationTestOfIndependence.clearPValueCache();
		CachedRandomizationTestOfIndependence.clearChiCache();
		assertTrue(CachedRandomizationTestOfIndependence.CACHE_CHI.isEmpty());
		System.setProperty(CachedRandomizationTestOfIndependence.KEY_NUMBER_OF_SIMULATIONS, "0");
		// The no-argument instance gets 0 simulations through the property, and with both caches
		// cleared the result is NaN.
		assertEquals(Double.NaN, new CachedRandomizationTestOfIndependence().test(TABLE), 0.0);

		CachedRandomizationTestOfIndependence.clearPValueCache();
		System.setProperty(CachedRandomizationTestOfIndependence.KEY_NUMBER_OF_THREADS, "2");
		// Two threads with the same count and seed reproduce the earlier value, this time for the
		// reordered table after the p-value cache was cleared.
		assertEquals(pValue, new CachedRandomizationTestOfIndependence(500, 20, 7).test(REORDERED), 0.0);
		CachedRandomizationTestOfIndependence.clearPValueCache();
		assertNotEquals(pValue, new CachedRandomizationTestOfIndependence(500, 20, 8).test(TABLE), 0.0);
	}

	@Test(timeout = 10000)
	public void nanChiSquareGivesNaNWithoutSimulating() throws InterruptedException {
		// Integer.MAX_VALUE simulations could not finish within the 10 s timeout, so a pass shows
		// that the zero row's NaN returns before any simulation.
		final double[] pValues = new CachedRandomizationTestOfIndependence(Integer.MAX_VALUE)
			.multiTest(Collections.singletonList(new int[][] { { 0, 0 }, { 3, 4 } }));

		assertArrayEquals(new double[] { Double.NaN }, pValues, 0.0);
	}

	@Test
	public void generateRandomKeepsBothMarginsAndItsSeed() {
		final long[][] random = CachedRandomizationTestOfIndependence.generateRandom(TABLE, 20, 3);

		assertEquals(2, random.length);
		for (int i = 0; i < TABLE[0].length; i++) {
			// Each column sum is kept, and the row 1 total checked below is kept too, so both
			// margins hold.
			assertEquals(TABLE[0][i] + TABLE[1][i], random[0][i] + random[1][i]);
		}
		assertEquals(Arrays.stream(TABLE[1]).sum(), Arrays.stream(random[1]).sum());
		assertArrayEquals(random, CachedRandomizationTestOfIndependence.generateRandom(TABLE, 20, 3));
	}

	/**
	 * Run in a new JVM: prints the p-value of TABLE with the simulations in args[0], then waits
	 * args[1] milliseconds and returns; the JVM must then exit by itself.
	 */
	public static void main(final String[] args) throws Exception {
		System.out.println(new CachedRandomizationTestOfIndependence(Integer.parseInt(args[0])).test(TABLE));
		// The pause keeps main running after the print, so a save driven by time has its chance;
		// afterwards the JVM must exit by itself.
		Thread.sleep(Long.parseLong(args[1]));
	}

	private static double runInNewJvm(final File cacheFile, final String saveProperty, final String... args)
		throws IOException, InterruptedException {
		// Starts the same Java with this class path, the cache file and the chosen save property
		// set to 1, running main above.
		final List<String> command = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"),
			"-D" + CachedRandomizationTestOfIndependence.KEY_CACHE_FILE + "=" + cacheFile.getPath(),
			"-D" + saveProperty + "=1",
			CachedRandomizationTestOfIndependenceTest.class.getName()
		));
		command.addAll(Arrays.asList(args));

		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			final String line = reader.readLine();
			// The child JVM must end on its own within 30 s, and destroyForcibly in the finally
			// block removes it if an assertion fails.
			assertTrue("the JVM did not exit", process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
			return Double.parseDouble(line);
		} finally {
			process.destroyForcibly();
		}
	}

	@Test
	public void cacheFileIsSavedByCountAndByTimeAndReadInALaterJvm() throws Exception {
		final String[] saveProperties = {
			CachedRandomizationTestOfIndependence.KEY_CACHE_SAVE_INTERVAL,
			CachedRandomizationTestOfIndependence.KEY_CACHE_SAVE_TIME_INTERVAL
		};
		for (String saveProperty : saveProperties) {
			final File cacheFile = folder.newFile();
			// The first run does 500 simulations and then pauses for 2500 ms, with saving driven
			// either by count or by time.
			final double pValue = runInNewJvm(cacheFile, saveProperty, "500", "2500");

			assertTrue(pValue >= 0.0 && pValue <= 1.0);
			// Zero simulations give NaN unless the p-value is read from the file.
			assertEquals(pValue, runInNewJvm(cacheFile, CachedRandomizationTestOfIndependence.KEY_CACHE_SAVE_INTERVAL, "0", "0"), 0.0);
		}
	}
}
