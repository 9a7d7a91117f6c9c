/*
 * Estimates a p-value for a two-row contingency table by permutation: the observed chi-square
 * statistic is compared with those of many random tables that keep the same row and column totals,
 * and the p-value is the fraction at least as large. Tables are put into a canonical column order
 * before lookup in two global static caches, one of p-values and one of chi-square statistics,
 * which can be loaded from and written back to a file. Saving is triggered either every N cache
 * insertions or by a daemon timer thread, and both paths lock the p-value cache before the
 * chi-square cache. Simulations run on a fixed thread pool, each with its own seed drawn from one
 * seeded generator.
 */
package es.pelvefen.ei.sing.math.statistical.tests;

import es.pelvefen.ei.sing.math.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.math3.stat.inference.TestUtils;

/**
 * Randomization implementation of the {@link TestOfIndependence} interface. To 
 * perform the simulation is possible to use multiple threads; to do so, it is
 * necessary to establish the value of the property 
 * {@value #KEY_NUMBER_OF_THREADS}. This property can be configured as a JVM 
 * parameter or with the method
 * {@link System#setProperty(String, String)}. By default only one thread is 
 * used for the simulation.
 * 
 * p-Values obtained with this test can be cached to allow future test and maybe
 * to share statistical results between designs. Caches are global and 
 * therefore they are not removed using a manage of instances.
 * 
 * Cache persistence is not enabled by default. If it is desired to persist cache
 * results, it is necessary to indicate the location of the cache file setting 
 * the property {@value #KEY_CACHE_FILE}.
 */
public class CachedRandomizationTestOfIndependence extends AbstractTestOfIndependence implements TestOfIndependence {
	private static final long serialVersionUID = 1L;

	/**
	 * Key to indicate the file where the cache results can be stored. Cache 
	 * persistence will only be enabled if the property {@value #KEY_CACHE_FILE}
	 * is set.
	 * 
	 * It is possible to use this property as command line argument using 
	 * <code>-Dpeptideanalysis.toi.randomization.cache_file</code>.
	 */
	public static final String KEY_CACHE_FILE = "peptideanalysis.toi.randomization.cache_file";
	/**
	 * Key to indicate how often the cache file will be updated if its enabled.
	 * 
	 * It is possible to use this property as command line argument using 
	 * <code>-Dpeptideanalysis.toi.randomization.cache_save_interval</code>.
	 */
	public static final String KEY_CACHE_SAVE_INTERVAL = "peptideanalysis.toi.randomization.cache_save_interval";
	/**
	 * Key to indicate how often in seconds the cache file will be updated if
	 * its enabled.
	 * 
	 * It is possible to use this property as command line argument using 
	 * <code>-Dpeptideanalysis.toi.randomization.cache_save_time_interval</code>.
	 */
	public static final String KEY_CACHE_SAVE_TIME_INTERVAL = 
		"peptideanalysis.toi.randomization.cache_save_time_interval";
	/**
	 * Key that indicates the amount of threads used in the simulations.
	 * 
	 * It is possible to use this property as command line argument using 
	 * <code>-Dpeptideanalysis.toi.randomization.threads</code>.
	 */
	public static final String KEY_NUMBER_OF_THREADS =
		"peptideanalysis.toi.randomization.threads";
	/**
	 * Key that indicates the amount of simulations performed to calculate the
	 * ChiSquare distribution and the calculation of the p-value.
	 * 
	 * It is possible to use this property as command line argument using 
	 * <code>-Dpeptideanalysis.toi.randomization.simulations</code>.
	 */
	public static final String KEY_NUMBER_OF_SIMULATIONS =
		"peptideanalysis.toi.randomization.simulations";



	/**
	 * Insertions between saves (default Integer.MAX_VALUE) and seconds between timed saves
	 * (default 0, which disables the timer thread); both are read once when the class loads.
	 */
	private static final int CACHE_FILE_SAVE_INTERVAL, CACHE_FILE_SAVE_TIME_INTERVAL;
	/**
	 * Keyed by a column-sorted int table, so tables that differ only in column order share one
	 * p-value.
	 */
	protected static final Map<KeyInt, Double> CACHE_PVALUE;
	/**
	 * Holds the statistic of observed and simulated tables alike, so it grows with each distinct
	 * random table drawn.
	 */
	protected static final Map<KeyLong, Double> CACHE_CHI;
	/**
	 * Insertion counter shared by both caches; a save fires when it reaches a multiple of
	 * CACHE_FILE_SAVE_INTERVAL. Only the timer path resets it to 0, after which, with an interval
	 * of 100, the 100th insertion saves.
	 */
	protected static final AtomicInteger INTERVAL = new AtomicInteger(Integer.MIN_VALUE); 
	/**
	 * Null when timed saving is disabled; callers check for null before pausing or postponing it.
	 */
	protected static CacheStoreTask CACHE_STORE_TASK;
	
	static {
		CACHE_FILE_SAVE_INTERVAL = Integer.parseInt(
				System.getProperty(CachedRandomizationTestOfIndependence.KEY_CACHE_SAVE_INTERVAL, 
						Integer.toString(Integer.MAX_VALUE)));
		
		CACHE_FILE_SAVE_TIME_INTERVAL = Integer.parseInt(
				System.getProperty(CachedRandomizationTestOfIndependence.KEY_CACHE_SAVE_TIME_INTERVAL, 
						"0"));
				
		final String cache = System.getProperty(KEY_CACHE_FILE);
		Map<KeyInt, Double> cachePValue; 
		Map<KeyLong, Double> cacheChi;
		
		// The file is read only here, at class load, although isCacheEnabled checks the property
		// on every call.
		if (cache != null && new File(cache).isFile()) {
			ObjectInputStream ois = null;
			
			try {
				ois = new ObjectInputStream(new FileInputStream(cache));
				// Objects are read in the order storeCache writes them: p-values first, then
				// chi-square values. Copying into ConcurrentHashMap lets the unlocked lookups read
				// safely.
				cachePValue = new ConcurrentHashMap<KeyInt, Double>((Map<KeyInt, Double>) ois.readObject());
				cacheChi = new ConcurrentHashMap<KeyLong, Double>((Map<KeyLong, Double>) ois.readObject());
			} catch (Exception e) {
				// Any read or cast failure resets both maps, so the caches are never half loaded.
				cachePValue = new ConcurrentHashMap<KeyInt, Double>();
				cacheChi = new ConcurrentHashMap<KeyLong, Double>();
			} finally {
				if (ois != null) try {ois.close();} catch (IOException e) {}	
			}
			
		} else {
			cachePValue = new ConcurrentHashMap<KeyInt, Double>();
			cacheChi = new ConcurrentHashMap<KeyLong, Double>();
			
		}
		
		CACHE_PVALUE = cachePValue;
		CACHE_CHI = cacheChi;
		
		if (CACHE_FILE_SAVE_TIME_INTERVAL > 0) {
			// This daemon thread runs every CACHE_FILE_SAVE_TIME_INTERVAL seconds and does not keep
			// the JVM alive.
			CACHE_STORE_TASK = new CacheStoreTask();
			final Thread cacheStoreThread = new Thread(CACHE_STORE_TASK);
			cacheStoreThread.setDaemon(true);
			cacheStoreThread.start();
		} else {
			CACHE_STORE_TASK = null;
		}
	}
	
	/**
	 * Background loop that saves the caches whenever the wall-clock deadline in nextUpdate passes,
	 * then moves the deadline forward. Save paths on other threads can pause it and push the
	 * deadline back.
	 */
	protected static class CacheStoreTask implements Runnable {
		private AtomicLong nextUpdate;
		private volatile boolean pause = false;

		public CacheStoreTask() {
			if (CACHE_FILE_SAVE_TIME_INTERVAL > 0) {
				// Seconds become milliseconds; 30 s gives now + 30000 ms.
				this.nextUpdate = new AtomicLong(System.currentTimeMillis() + 
						(CACHE_FILE_SAVE_TIME_INTERVAL * 1000L));
			} else {
				this.nextUpdate = null;
			}
		}
		
		/**
		 * Moves the next timed save to now plus the interval, so a save made elsewhere restarts
		 * the countdown.
		 */
		public void pospose() {
			if (this.nextUpdate != null) {
				this.nextUpdate.set(System.currentTimeMillis() + 
						(CACHE_FILE_SAVE_TIME_INTERVAL * 1000L));
			}
		}
		
		public synchronized void pause() {
			this.pause = true;
		}
		public synchronized void resume() {
			this.pause = false;
			this.notifyAll();
		}
		
		/**
		 * Blocks the timer thread until resume is called while a save from another thread is in
		 * progress.
		 */
		private synchronized void waitIfPause() {
			if (this.pause) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		@Override
		public void run() {
			if (this.nextUpdate != null) {
				while (true) {
					// Once the deadline has passed, it waits out any pause, saves and resets the
					// insertion counter, then schedules the next deadline; otherwise it sleeps the
					// remaining time. An interrupt during the sleep only makes it recheck the
					// deadline.
					if (System.currentTimeMillis() >= this.nextUpdate.get()) {
						this.waitIfPause();
						storeCacheAndClearInterval();
						this.pospose();
					} else {
						try {
							Thread.sleep(this.nextUpdate.get() - System.currentTimeMillis());
						} catch (InterruptedException e) {}
					}
				}
			}
		}
	}
	
	/**
	 * Checks the property at call time, so setting it after class load enables saving but not
	 * loading.
	 */
	protected static final boolean isCacheEnabled() {
		return System.getProperties().containsKey(KEY_CACHE_FILE);
	}
	
	protected static final String getCacheFilePath() {
		return System.getProperty(KEY_CACHE_FILE);
	}
	
	/**
	 * When file caching is enabled, each insertion advances the shared counter. On a multiple of
	 * the save interval, the entry is added and both caches are written while both locks are held,
	 * taken in the same p-value-then-chi order used everywhere so the two locks cannot deadlock.
	 */
	protected static final void addToPValueCache(int[][] counts, Double pValue) {
		if (isCacheEnabled() && (INTERVAL.incrementAndGet() % CACHE_FILE_SAVE_INTERVAL) == 0) {
			synchronized (CACHE_PVALUE) {
				synchronized (CACHE_CHI) {
					CACHE_PVALUE.put(new KeyInt(counts), pValue);
					storeCacheAndClearPosposeTimeInterval();
				}
			}
		} else {
			synchronized (CACHE_PVALUE) {
				CACHE_PVALUE.put(new KeyInt(counts), pValue);
			}
		}
	}
	
	protected static final Double getFromPValueCache(int[][] counts) {
		synchronized (CACHE_PVALUE) {
			return CACHE_PVALUE.get(new KeyInt(counts));
		}
	}
	
	protected static final boolean isInPValueCache(int[][] counts) {
		return CACHE_PVALUE.containsKey(new KeyInt(counts));
	}
	
	public static final void clearPValueCache() {
		synchronized (CACHE_PVALUE) {
			CACHE_PVALUE.clear();
		}
	}
	
	protected static final void addToChiCache(long[][] counts, Double chiValue) {
		if (isCacheEnabled() && (INTERVAL.incrementAndGet() % CACHE_FILE_SAVE_INTERVAL) == 0) {
			synchronized (CACHE_PVALUE) {
				synchronized (CACHE_CHI) {
					CACHE_CHI.put(new KeyLong(counts), chiValue);
					storeCacheAndClearPosposeTimeInterval();
				}
			}
		} else {
			synchronized (CACHE_CHI) {
				CACHE_CHI.put(new KeyLong(counts), chiValue);
			}
		}
	}
	
	protected static final Double getFromChiCache(long[][] counts) {
		return CACHE_CHI.get(new KeyLong(counts));
	}
	
	protected static final boolean isInChiCache(long[][] counts) {
		return CACHE_CHI.containsKey(new KeyLong(counts));
	}
	
	public static final void clearChiCache() {
		synchronized (CACHE_CHI) {
			CACHE_CHI.clear();
		}
	}
	
	/**
	 * The table is copied before sorting, so the caller's array, such as a simulated table, keeps
	 * its column order.
	 */
	protected static double calculateChiSquared(long[][] inputCounts) {
		final long[][] counts = copy(inputCounts);
		sort(counts);
		
		final Double chiSquared = getFromChiCache(counts);
		
		if (chiSquared == null) {
			// TestUtils.chiSquare returns the statistic, not a p-value; a NaN result is cached
			// like any other.
			final double chi = TestUtils.chiSquare(counts);
			addToChiCache(counts, chi);
			return chi;
		} else {
			return chiSquared;
		}
	}
	
	/**
	 * Used by the insertion-count path: it pauses the timer so it cannot start a save at the same
	 * moment, writes the file, then restarts the timer's countdown. Unlike the timer path, it
	 * leaves INTERVAL unchanged.
	 */
	protected static final void storeCacheAndClearPosposeTimeInterval() {
		synchronized (CACHE_PVALUE) {
			synchronized (CACHE_CHI) {
				if (CACHE_STORE_TASK != null) CACHE_STORE_TASK.pause();
				
				storeCache();
				
				if (CACHE_STORE_TASK != null) {
					CACHE_STORE_TASK.pospose();
					CACHE_STORE_TASK.resume();
				}
			}
		}
	}
	
	protected static final void storeCacheAndClearInterval() {
		synchronized (CACHE_PVALUE) {
			synchronized (CACHE_CHI) {
				INTERVAL.set(0);

				storeCache();
			}
		}
	}

	/**
	 * Writes both maps to the configured path in the order the static loader reads them back; any
	 * exception is swallowed, so a failed write leaves the in-memory caches untouched.
	 */
	protected static void storeCache() {
		ObjectOutputStream oos = null;
		
		try {
			oos = new ObjectOutputStream(new FileOutputStream(getCacheFilePath()));
			oos.writeObject(CACHE_PVALUE);
			oos.writeObject(CACHE_CHI);
		} catch (Exception e) {
		} finally {
			if (oos != null) try {oos.close();} catch (IOException e1) {}
		}
	}



	public static final long DEFAULT_SEED = 133337;
	public static final int DEFAULT_SIMULATIONS = 10000;
	/**
	 * Number of consecutive shuffles of the pooled labels in each simulation.
	 */
	private static final int SHUFFLE_TIMES = 20;



	private int simulations;
	private long seed;
	private int shuffleTimes;

	public CachedRandomizationTestOfIndependence() {
		this(Integer.parseInt(System.getProperty(KEY_NUMBER_OF_SIMULATIONS, 
				Integer.toString(DEFAULT_SIMULATIONS))), SHUFFLE_TIMES, DEFAULT_SEED);
	}

	public CachedRandomizationTestOfIndependence(int simulations) {
		this(simulations, SHUFFLE_TIMES, DEFAULT_SEED);
	}

	public CachedRandomizationTestOfIndependence(int simulations, int shuffleTimes, long seed) {
		this.simulations = simulations;
		this.shuffleTimes = shuffleTimes;
		this.seed = seed;
	}

	public int getSimulations() {
		return this.simulations;
	}
	
	public void setSimulations(int simulations) {
		this.simulations = simulations;
	}
	
	public long getSeed() {
		return this.seed;
	}
	
	public void setSeed(long seed) {
		this.seed = seed;
	}
	
	public int getShuffleTimes() {
		return this.shuffleTimes;
	}
	
	public void setShuffleTimes(int shuffleTimes) {
		this.shuffleTimes = shuffleTimes;
	}

	@Override
	public double test(int[][] inputCounts) throws InterruptedException {
		// The sorted copy serves as the cache key, so the caller's input is never reordered.
		final int[][] counts = copy(inputCounts);
		sort(counts);

		final Double cachedPValue = getFromPValueCache(counts);
		if (cachedPValue != null){
			return cachedPValue;

		} else {
			// One generator seeded with this.seed hands out a seed per task in submission order,
			// so the same seed and simulation count give the same p-value whatever the thread
			// count.
			final Random random = new Random(this.seed);

			final double chiValue = calculateChiSquared(ArrayUtils.intToLong(counts));
			// Pool size comes from the system property, defaulting to 1; a new pool is created on
			// each uncached call.
			final ExecutorService executor = Executors.newFixedThreadPool(
					Integer.getInteger(KEY_NUMBER_OF_THREADS, 1));

			try {
				// A NaN statistic yields NaN without any simulation, and that NaN is cached too.
				if (Double.isNaN(chiValue)) {
					addToPValueCache(counts, Double.NaN);
					return Double.NaN;
				} else {
					final AtomicLong equalsOrGreaterCounter = new AtomicLong(0);

					// Interruption is checked before each submission; the finally block's
					// shutdownNow then interrupts tasks already queued or running.
					for (int i = 0; i < this.simulations; i++) {
						if (Thread.interrupted()) throw new InterruptedException();
						
						executor.execute(new TestTask(chiValue, equalsOrGreaterCounter, counts, this.shuffleTimes, random.nextLong()));
					}

					executor.shutdown();
					executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);

					// Tasks that stopped on interrupt produce no table and are not counted, but
					// the divisor stays the configured simulation count. Example: 250 of 10000
					// random statistics at or above the observed one give 0.025.
					final double pValue = equalsOrGreaterCounter.doubleValue() / this.simulations;				
					addToPValueCache(counts, pValue);

					return pValue;
				}
			} finally {
				executor.shutdownNow();
			}
		}
	}

	/**
	 * One permutation draw: builds a random table with the same margins and increments the shared
	 * counter when its statistic reaches the observed value.
	 */
	private final static class TestTask implements Runnable {
		private final double chiValue;
		private final AtomicLong equalsOrGreaterCounter;
		private final int[][] counts;
		private final int shuffleTimes;
		private final long seed;

		public TestTask(
				double chiValue, 
				AtomicLong equalsOrGreaterCounter, 
				int[][] counts, 
				int shuffleTimes,
				long seed) {
			this.chiValue = chiValue;
			this.equalsOrGreaterCounter = equalsOrGreaterCounter;
			this.counts = counts;
			this.shuffleTimes = shuffleTimes;
			this.seed = seed;
		}

		@Override
		public void run() {
			final long randomSamples[][] = generateRandom(this.counts, this.shuffleTimes, this.seed);
			if (randomSamples != null) {
				final double randomChiValue = calculateChiSquared(randomSamples);
				if (randomChiValue >= this.chiValue) {
					this.equalsOrGreaterCounter.incrementAndGet();
				}
			}
		}
	};

	/**
	 * Reads only counts[0] and counts[1], so the table must have exactly two rows. Each column's
	 * samples become labels (false for row 0, true for row 1) pooled into one list, which is then
	 * shuffled. Each column takes back as many labels as it held, so row and column totals are
	 * preserved. Returns null if the thread is interrupted at any checkpoint. Example:
	 * [[2,0],[1,3]] pools F,F,T,T,T,T, and each column draws three labels.
	 */
	public static long[][] generateRandom(int[][] counts, int shuffleTimes, long seed) {
		if (Thread.interrupted()) return null;

		final List<Boolean> presenceAbsence = new ArrayList<Boolean>();

		for (int i = 0; i < counts[0].length; i++) {
			for (long j = 0; j < counts[0][i]; j++) {
				presenceAbsence.add(false);
			}
			for (long j = 0; j < counts[1][i]; j++) {
				presenceAbsence.add(true);
			}
		}

		if (Thread.interrupted()) return null;

		final Random shuffleRandom = new Random(seed);

		for (int i = 0; i < shuffleTimes; i++) {
			Collections.shuffle(presenceAbsence, shuffleRandom);
		}

		if (Thread.interrupted()) return null;

		final long[][] randomCounts = new long[2][counts[0].length];
		for (int i = 0; i < counts[0].length; i++) {
			final long numSamples = counts[0][i] + counts[1][i];
			for (long j = 0; j < numSamples; j++) {
				// Removing from the end keeps each removal constant time on the ArrayList.
				final Boolean isPresence = presenceAbsence.remove(presenceAbsence.size() - 1);
				randomCounts[isPresence ? 1 : 0][i]++;
			}
		}

		if (Thread.interrupted()) return null;

		return randomCounts;
	}

	/**
	 * Array-content key: equals and hashCode use deep comparison of the table, with the hash fixed
	 * at construction, so the wrapped array must not change afterwards.
	 */
	protected final static class KeyInt implements Serializable {
		private static final long serialVersionUID = 1L;


		private final int[][] value;
		private final int hashCode;

		public KeyInt(int[][] value) {
			this.value = value;
			this.hashCode = Arrays.deepHashCode(this.value);
		}

		@Override
		public int hashCode() {
			return this.hashCode;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof KeyInt) {
				return Arrays.deepEquals(this.value, ((KeyInt) object).value);
			} else {
				return super.equals(object);
			}
		}		
	}

	protected final static class KeyLong implements Serializable {
		private static final long serialVersionUID = 1L;

		private final long[][] value;
		private final int hashCode;

		public KeyLong(long[][] value) {
			this.value = value;
			this.hashCode = Arrays.deepHashCode(this.value);
		}

		@Override
		public int hashCode() {
			return this.hashCode;
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof KeyLong) {
				return Arrays.deepEquals(this.value, ((KeyLong) object).value);
			} else {
				return super.equals(object);
			}
		}
	}

	/**
	 * Copies each row, so sorting the copy never touches the caller's rows.
	 */
	private static long[][] copy(long[][] data) {
		final long[][] copy = new long[data.length][];

		for (int i = 0; i < data.length; i++) {
			copy[i] = new long[data[i].length];
			System.arraycopy(data[i], 0, copy[i], 0, data[i].length);
		}

		return copy;
	}

	private static int[][] copy(int[][] data) {
		final int[][] copy = new int[data.length][];

		for (int i = 0; i < data.length; i++) {
			copy[i] = new int[data[i].length];
			System.arraycopy(data[i], 0, copy[i], 0, data[i].length);
		}

		return copy;
	}

	/**
	 * Reorders columns in place into ascending lexicographic order, comparing row 0 first and
	 * later rows only to break ties. Whole columns are swapped, so each column's counts stay
	 * together. Example: rows [3,2] and [1,5] compare 3 against 2, swap, and become [2,3] and
	 * [5,1]. At least one row is required.
	 */
	private static void sort(long[][] data) {	
		for (int i = 0; i < data[0].length - 1; i++) {
			for (int j = i + 1; j < data[0].length; j++) {
				boolean exchange = false;

				for (int k = 0; k < data.length; k++) {
					final int cmp = Long.compare(data[k][i], data[k][j]);

					if (cmp < 0) {
						break;
					} else if (cmp > 0) {
						exchange = true;
						break;
					}
				}

				if (exchange) {
					for (int k = 0; k < data.length; k++) {
						final long tmp = data[k][i];
						data[k][i] = data[k][j];
						data[k][j] = tmp;
					}
				}
			}
		}
	}

	/**
	 * Int version of the same canonical column ordering, used for p-value cache keys.
	 */
	private static void sort(int[][] data) {	
		for (int i = 0; i < data[0].length - 1; i++) {
			for (int j = i + 1; j < data[0].length; j++) {
				boolean exchange = false;

				for (int k = 0; k < data.length; k++) {
					final int cmp = Integer.compare(data[k][i], data[k][j]);

					if (cmp < 0) {
						break;
					} else if (cmp > 0) {
						exchange = true;
						break;
					}
				}

				if (exchange) {
					for (int k = 0; k < data.length; k++) {
						final int tmp = data[k][i];
						data[k][i] = data[k][j];
						data[k][j] = tmp;
					}
				}
			}
		}
	}
}
