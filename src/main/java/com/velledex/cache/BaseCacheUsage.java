/*
 * Keeps a per-account byte total in accountUsage and a record store reached through usageData, and
 * brings both in line with the files on disk. The public entry points only queue Runnables through
 * the subclass's execute, so callers return at once while the work runs later. refreshUsage either
 * re-scans an account directory with analyzeAccount or loads the stored total. updateCacheUsage
 * adds the size change of new entries and calls evictOldestKeys once the account reaches its limit
 * plus 5%, while flushCachePattern and purgeCache delete files and adjust the total. Subclasses
 * supply execute and stop, and close calls stop.
 */
package com.velledex.cache;

import com.velledex.util.text.StringUtils;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.data.account.Account;
import com.velledex.common.data.files.CacheDirectories;
import com.velledex.common.data.files.CacheFile;
import com.velledex.common.data.files.CacheSizes;
import com.velledex.common.data.files.FileSuffixes;
import com.velledex.common.data.errors.StorageException;
import com.velledex.common.data.source.CacheUsageDataSource;
import com.velledex.common.data.row.ResultRow;
import com.velledex.common.data.row.RowValues;
import com.velledex.common.data.sql.ResultSetWrapper;
import com.velledex.common.data.sql.SqlCallback;
import com.velledex.common.data.sql.SqlStatement;
import com.velledex.cache.entry.CacheEntry;
import com.velledex.cache.manager.AccountManager;
import com.velledex.cache.filter.PatternFilter;
import com.velledex.settings.exceptions.AgentNotFoundException;
import com.velledex.settings.logging.LoggerProvider;
import com.velledex.settings.Clock;
import com.velledex.util.FileKeys;
import com.velledex.util.io.DirectoryReader;
import com.velledex.util.pair.DirectoryReaderFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;

import org.slf4j.Logger;

// Tracks the disk space used by each account's cache and removes old entries when an account exceeds its limit
public abstract class BaseCacheUsage implements CacheService {
	static final Logger LOG = LoggerProvider.INSTANCE.getLogger(BaseCacheUsage.class.getName());

    /**
     * Bytes used per account uid. A missing key means the usage is unknown, and getAccountUsage
     * then returns -1. Tasks queued through execute write to this map.
     */
    final Map<Integer,Long> accountUsage = Collections.synchronizedMap(new HashMap<Integer, Long>());
	
	/**
	 * Wraps the CacheUsageDataSource given to the constructor; most methods here throw
	 * IllegalStateException when its dataSource is null.
	 */
	final CacheUsageService usageData = new CacheUsageService();

    /**
     * Not assigned anywhere in this class; when set, every task queued by refreshUsage,
     * flushCachePattern and updateCacheUsage awaits startBarrier before its work and doneBarrier
     * after it, and an interrupt or broken barrier is only logged, so the task carries on.
     */
    CyclicBarrier startBarrier = null;
    CyclicBarrier doneBarrier = null;
	
	/**
	 * Handed to every DirectoryReader, PatternFilter and purge call made here.
	 */
	protected final DirectoryReaderFactory fileAccess;

	/**
	 * Name endings that mark a file as metadata; isDataFile treats a name ending with none of them
	 * as data, and only data files add to byte totals during analysis and deletion.
	 */
	private final static String[] METADATA_SUFFIXES = {
		".responseheaders", ".bdy", ".hdr", ".requestheaders", ".reqhdr", ".responsemapfile"
	};

    public BaseCacheUsage(DirectoryReaderFactory fileAccess, CacheUsageDataSource dataSource){
    	this.fileAccess = fileAccess;
    	this.usageData.dataSource = dataSource;
    }

	/**
	 * Warns only when usage crosses the threshold, with prev below it and bytes above it, so
	 * repeated updates above the line stay quiet; a configured percent of 100 or more disables the
	 * check. Example: cacheLimitMB 100 gives limitBytes 104,857,600, and 90 percent gives
	 * warnAmount 94,371,840, so prev 90,000,000 with bytes 95,000,000 warns, while a later step
	 * from 95,000,000 to 96,000,000 does not.
	 */
	static void warnIfNearLimit(Account acct, long prev, long bytes) {
        // The cast applies to cacheLimitMB before the multiplications, so the product is computed
        // in long rather than int.
        final long limitBytes = (long) acct.cacheLimitMB * 1024 * 1024;
        
		int warnPercent = MoboConfigInstance.get().getGlobal().getCacheWarnPercent();
		
        if (warnPercent < 100) {
            long warnAmount = warnPercent * limitBytes / 100;
            
			if (prev < warnAmount && bytes > warnAmount) {
				LOG.warn("Cache size nearing limit: acct="+acct+" cacheSize="+bytes+" limit="+limitBytes);
            }
        }
    }
	
	/**
	 * Counts the non-directory entries that the scan hands to the filter. The filter returns false
	 * for each entry and keeps its tally in a one-element array, because the anonymous class can
	 * only capture a final local.
	 */
	private int getDiskFileCount(final int acctUid) {
		LOG.error("getDiskFileCount acctUid=" + acctUid + " entered:" + Clock.timestamp());
		File cacheDir = new File(CacheDirectories.getPath(acctUid));
		final int[] count = new int[1];
		DirectoryReader callback = new DirectoryReader(cacheDir, fileAccess);
		callback.scan(new FileFilter() {
			public boolean accept(File pathname) {
				if (!pathname.isDirectory()) {
					count[0]++;
				}
				return false;
			}
		});
		LOG.error("getDiskFileCount acctUid=" + acctUid + " count=" + count[0] + " exited:" + Clock.timestamp());
		return count[0];
	}
	
    /**
	 * Recalculate account usage data if necessary. This method returns
	 * immediately, and where necessary, performs the analysis asynchronously.
	 * 
	 * @return true if a recalculation was necessary
	 */
	@Override
	public final synchronized boolean refreshUsage(final Account[] accounts, boolean start) {
		if (!start) { // if this is run at start, force analysis
			try {
				long now = System.currentTimeMillis();
				// The value from getTotalUsage serves as the time of the last consistency check.
				// If it is older than the configured interval, now is stored with setLastCheckTime
				// and the comparison proceeds; otherwise the method returns false without queueing
				// anything.
				long lastCheck = usageData.getTotalUsage();

				if (lastCheck < now
						- MoboConfigInstance.get().getGlobal().getCacheUsageConsistencyCheckIntervalMS()) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Performing BaseCacheUsage consistency check, last check time="
								+ lastCheck + " now=" + now);
					}
					if (usageData.dataSource == null) {
						throw new IllegalStateException("CacheUsageDataSource not configured");
					}
					usageData.dataSource.setLastCheckTime(now);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Skipping BaseCacheUsage consistency check, last check time="
								+ usageData.getTotalUsage() + " now=" + now);
					}
					return false;
				}
			} catch (Exception e1) {
				// Any failure in this check, including a missing data source, is only logged, and
				// the comparison below still runs.
				LOG.warn("Error checking DB for last BaseCacheUsage consistency check time", e1);
			}

		}

		// Compare the db and disk file counts, and re-analyze accounts where they differ.
		boolean triggered = false;
		// Example: db 12 with disk 10 deletes the stored entries and re-analyzes, and db 0 with
		// disk 5 re-analyzes. db 10 with disk 10, or disk 0 with any db count, only reloads the
		// stored total.
		for (final Account acct : accounts) {
			final int[] dbFileCount = new int[1];
			dbFileCount[0] = 0;

			try {
				// If the lookup fails, the count stays 0, which forces a re-analysis whenever the
				// disk holds any files.
				dbFileCount[0] = usageData.getUsage(acct.uid);
			} catch (SQLException e) {
				LOG.error("Unable to get file count for account=" + acct + ", rebuilding sorted list", e);
			}
			final int[] diskFileCount = new int[1];
			diskFileCount[0] = getDiskFileCount(acct.uid);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Account: " + acct + " db filecount=" + dbFileCount[0] + " disk filecount=" + diskFileCount[0]);
			}
			if (diskFileCount[0] > 0 && (dbFileCount[0] == 0 || (dbFileCount[0] != diskFileCount[0]))) {
				// Analyze account, first removing stale db entries if the db
				// holds more entries than the disk
				execute(new Runnable() {
					public void run() {
						if (startBarrier != null) {
							try {
								startBarrier.await();
							} catch (InterruptedException e) {
								LOG.warn("startSignal interrupted", e);
							} catch (BrokenBarrierException e) {
								LOG.warn("startSignal BrokenBarrier", e);
							}
						}
						try {
							try {
								// Stored entries are dropped only when the db lists more files
								// than the disk; analyzeAccount then records them again from the
								// directory.
								if (dbFileCount[0] > diskFileCount[0]) {
									if (usageData.dataSource == null) {
										throw new IllegalStateException("CacheUsageDataSource not configured");
									}
									usageData.dataSource.deleteEntries(acct.uid);
								}
								if (LOG.isDebugEnabled()) {
									LOG.debug("Analyzing cache usage: " + acct);
								}
								long bytes = analyzeAccount(acct, new File(CacheDirectories.getPath(acct)));
								accountUsage.put(acct.uid, bytes);
								if (LOG.isDebugEnabled()) {
									LOG.debug("Cache usage: " + acct + " bytes=" + bytes);
								}
								// prev is read back after the put, so it normally equals bytes.
								// Passing 0 as the previous value makes warnIfNearLimit warn
								// whenever the fresh total is above the threshold.
								Long prev = accountUsage.get(acct.uid);
								if (prev == null) {
									prev = Long.valueOf(0);
								}
								warnIfNearLimit(acct, 0, prev);
							} catch (Throwable t) {
								LOG.error("Error analyzing cache usage for account " + acct, t);
							}
						} finally {
							if (doneBarrier != null) {
								try {
									doneBarrier.await();
								} catch (InterruptedException e) {
									LOG.warn("doneSignal interrupted", e);
								} catch (BrokenBarrierException e) {
									LOG.warn("doneSignal BrokenBarrier", e);
								}
							}
						}
					}
				});
				triggered = true;
			} else {
				// Load the stored byte total from the db
				accountUsage.remove(acct.uid);
				execute(new Runnable() {
					public void run() {
                        if (startBarrier != null) {
                            try {
                                startBarrier.await();
                            } catch (InterruptedException e) {
                                LOG.warn("startSignal interrupted", e);
                            } catch (BrokenBarrierException e) {
                                LOG.warn("startSignal BrokenBarrier", e);
                            }
                        }
                        try {
                            try {
                                if (usageData.dataSource == null) {
                                    throw new IllegalStateException("CacheUsageDataSource not configured");
                                }
                                accountUsage.put(acct.uid, usageData.dataSource.getTotalBytes(acct.uid));
                            } catch (Throwable t) {
                                LOG.error("Error getting cache usage for account " + acct, t);
                            }
                        } finally {
                            if (doneBarrier != null) {
                                try {
                                    doneBarrier.await();
                                } catch (InterruptedException e) {
                                    LOG.warn("doneSignal interrupted", e);
                                } catch (BrokenBarrierException e) {
                                    LOG.warn("doneSignal BrokenBarrier", e);
                                }
                            }
                        }
					}
				});
			}
		}
		return triggered;
	}

	@Override
	public final int getAccountCount() {
		// Counts only accounts whose total is currently known.
		return accountUsage.size();
	}

    @Override
    public final CacheUsageService getUsageData() {
        return usageData;
    }

    @Override
	public final long getAccountUsage(Account acct) {
		Long bytes = accountUsage.get(acct.uid);
		if (bytes == null) {
			return -1;
		}
		return bytes.longValue();
	}

	/**
	 * Returns the sum of the counts reported by CacheDirectories.purge and CacheSizes.purge.
	 */
	final int purgeAccountFiles(int acctUid) throws IllegalAccessException {
		return CacheDirectories.purge(acctUid, fileAccess)
				+ CacheSizes.purge(acctUid, fileAccess);
	}

    @Override
	public final int purgeCache(final Account acct, boolean wait) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("PurgeCache: acct=" + acct);
		}
		final Integer[] result = new Integer[]{-1};
		Runnable r = new Runnable() {
            @Override
			public void run() {
				// Inside the anonymous class, this is the Runnable r itself, so this lock and
				// notify pair with the synchronized (r) block and r.wait below.
				synchronized (this) {
					try {
						try {
							result[0] = purgeAccountFiles(acct.uid);
							long bytes = analyzeAccount(acct, new File(CacheDirectories.getPath(acct)));
							accountUsage.put(acct.uid, bytes);
							if (LOG.isDebugEnabled()) {
								LOG.debug("Cache usage: " + acct + " bytes=" + bytes);
							}
						} catch (IllegalAccessException e) {
	                        LOG.error("Error purging cache", e);
	                    }
					} finally {
						// Runs even when analyzeAccount throws, so the waiter is never left
						// blocked on a negative result.
						if (result[0] < 0) {
							result[0] = 0;
						}
						notify();
					}
				}
			}
			
		};
		execute(r);
		if (wait) {
			try {
				synchronized (r) {
					// Looping on result covers spurious wakeups, and it covers a task that
					// finished before this thread took the lock.
					while (result[0] < 0) {
						r.wait();
					}
				}
			} catch (InterruptedException e) {
				LOG.error("Interrupted waiting for cache purge: " + acct);
			}
		}

		return result[0];
	}

	/**
	 * Maps each file to its FileKeys key in order and returns an empty list for null input.
	 */
	private static List<String> toFileKeys(List<File> files) {
		List<String> keys = new LinkedList<String>();
		if (files != null) {
			for (File f : files) {
				String key = FileKeys.getKey(f);
				keys.add(key);
			}
		}
		return keys;
	}

    @Override
	public final void flushCachePattern(final Account acct, final String pattern) {
		execute(new Runnable() {
            @Override
			public void run() {

                if (startBarrier != null) {
                    try {
                        startBarrier.await();
                    } catch (InterruptedException e) {
                        LOG.warn("startSignal interrupted", e);
                    } catch (BrokenBarrierException e) {
                        LOG.warn("startSignal BrokenBarrier", e);
                    }
                }

				try {
					if (pattern == null || acct == null) {
                        return;
                    }
					File cacheDir = new File(CacheDirectories.getPath(acct));
					List<File> allFiles = null;

					Long bytes = accountUsage.get(acct.uid);

                    long prevBytes = bytes == null ? 0 : bytes;
                    long newBytes = prevBytes;

                    List<String> purgedKeys = new LinkedList<String>();
					DirectoryReader callback = new DirectoryReader(cacheDir, fileAccess);
					PatternFilter patternFilter = new PatternFilter(pattern,
							cacheDir, fileAccess);
					allFiles = callback.scan(patternFilter);
					final List<String> headerFiles = toFileKeys(allFiles);
					if (allFiles.size() > 0) {
						assert (acct != null);
						final Map<String, List<File>> relatedFiles = new HashMap<String, List<File>>();
						if (acct != null) {
							DirectoryReader relatedFilesCallback = new DirectoryReader(
									cacheDir, fileAccess);
							// A second scan of the whole directory groups each non-directory file
							// whose key is among the matched keys. The key comes from the
							// canonical path, or from the plain file when canonicalizing throws
							// IOException, and each check is a linear search of headerFiles.
							class RelatedCacheFileFilter implements
									FileFilter {
								@Override
								public boolean accept(File file) {
									if (file.isDirectory()) {
									} else {
										File canonical;
										try {
											canonical = file.getCanonicalFile();
											String mainKey = FileKeys
													.getKey(canonical);
											if (containsKey(headerFiles, mainKey)) {
												List<File> l = relatedFiles
														.get(mainKey);
												if (l == null) {
													l = new LinkedList<File>();
													relatedFiles
															.put(mainKey, l);
												}
												l.add(file);
											}
										} catch (IOException e) {
											// If error on canonical get, track
											// by name's mainKey
											String mainKey = FileKeys
													.getKey(file);
											if (containsKey(headerFiles, mainKey)) {
												List<File> l = relatedFiles
														.get(mainKey);
												if (l == null) {
													l = new LinkedList<File>();
													relatedFiles
															.put(mainKey, l);
												}
												l.add(file);
											}
										}
									}
									return false;
								}
							}
                            relatedFilesCallback.scan(new RelatedCacheFileFilter());
						}

						// purgedKeys keeps a key shared by several matched files from being
						// deleted twice; a key with no collected group gives null, and deleteFiles
						// returns 0 for it.
						for (File file : allFiles) {
							String key = FileKeys.getKey(file);
							if (!purgedKeys.contains(key)) {
								List<File> related = relatedFiles.get(key);
								long size = deleteFiles(key, related);
								if (size > 0) {
									newBytes -= size;
								}
								purgedKeys.add(key);
							}
						}
						// The total is written only when bytes were subtracted, so the stored
						// value, or its absence, is otherwise left as it was.
						if (newBytes != prevBytes) {
						    accountUsage.put(acct.uid, newBytes);
							LOG.warn("Purged acct" + acct.uid
									+ " files matching pattern" + pattern
									+ " prev=" + prevBytes + " new=" + newBytes);
						}
					}
					usageData.addEntries(acct.uid, purgedKeys);
				} catch (Exception e) {
					LOG.error("Error flushing cache with pattern"+pattern, e);
				} finally {
					if (doneBarrier != null) {
						try {
							doneBarrier.await();
						} catch (InterruptedException e) {
							LOG.warn("doneSignal interrupted", e);
						} catch (BrokenBarrierException e) {
							LOG.warn("doneSignal BrokenBarrier", e);
						}
					}
				}
			}
		});
	}

    @Override
	public final void clearUsageData() throws SQLException {
		if (usageData.dataSource == null) {
			throw new IllegalStateException("CacheUsageDataSource not configured");
		}
		usageData.dataSource.deleteAll();
	}

    /**
	 * Stop threads, clean up resources
	 */
	@Override
	public final synchronized void close() {
		stop();
		if (usageData.dataSource == null) {
			throw new IllegalStateException("CacheUsageDataSource not configured");
		}
	};

	protected abstract void stop();
	
	/**
	 * Execute a command on the cache manager
	 * 
	 * @param command
	 */
	protected abstract void execute(Runnable command);

    /**
	 * Update the cache usage statistics for the given files, cleaning up the
	 * account when it grows past its limit.
	 */
	@Override
	public final void updateCacheUsage(AccountManager accountManager,
			int acctUid, final Set<CacheEntry> files) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Cache usage: acct=" + acctUid + " files=" + files);
		}
		try {
			final Account acct = accountManager.getByUid(acctUid);
	    	execute(new Runnable() {
				public void run() {
					if (startBarrier != null) {
						try {
							startBarrier.await();
						} catch (InterruptedException e) {
							LOG.warn("startSignal interrupted", e);
						} catch (BrokenBarrierException e) {
							LOG.warn("startSignal BrokenBarrier", e);
						}
					}
					try {
						File acctDir = new File(CacheDirectories.getPath(acct));
						Long prevBytes = accountUsage.get(acct.uid);
						if (prevBytes == null) {
							prevBytes = 0L;
						}
						// computeNewBytes yields only the change against stored entries, so
						// re-recording an existing key adds just its growth.
						long deltaBytes = computeNewBytes(acct, files);
						long totalBytes = prevBytes + deltaBytes;
						accountUsage.put(acct.uid, totalBytes);
						updateRecords(acct.uid, files);
						// Example: cacheLimitMB 100 gives limitBytes 104,857,600, maxBytes
						// 110,100,480 and a cleanup target of 99,090,432. A total of 112,000,000
						// triggers eviction, while 105,000,000 only goes through the warning
						// check.
						long limitBytes = acct.cacheLimitMB * 1024L * 1024L;
						// Allow 5% over the configured limit before cleaning up
						long maxBytes = limitBytes + limitBytes / 20;
						if (LOG.isDebugEnabled()) {
							LOG.debug("Cache update: max=" + maxBytes + " acct=" + acct + " newBytes=" + deltaBytes
									+ " newTotal=" + totalBytes + " path=" + acctDir);
						}
						if (totalBytes < maxBytes) {
							warnIfNearLimit(acct, prevBytes.longValue(), totalBytes);
						} else {
							// Clean up to 90% of the maximum
							long targetBytes = maxBytes - maxBytes / 10;
							long[] size = new long[] { totalBytes };
							// size is a one-element array so that evictOldestKeys can hand back
							// the reduced total alongside the removed keys.
							List<String> removedKeys = evictOldestKeys(acct, size, targetBytes, totalBytes);
							if (!removedKeys.isEmpty()) {
								usageData.addEntries(acct.uid, removedKeys);
							}
							LOG.warn("Cache update: updatedAccountSize=" + size[0] + " maxCacheLimit=" + targetBytes);
						}
					} catch (Exception e) {
						LOG.error("Error updating BaseCacheUsage", e);
					}
					if (doneBarrier != null) {
						try {
							doneBarrier.await();
						} catch (InterruptedException e) {
							LOG.warn("doneSignal interrupted", e);
						} catch (BrokenBarrierException e) {
							LOG.warn("doneSignal BrokenBarrier", e);
						}
					}
				}
			});
		} catch (AgentNotFoundException e) {
			LOG.warn("BaseCacheUsage.updateCacheUsage", e);
		} catch (StorageException e) {
			LOG.warn("BaseCacheUsage.updateCacheUsage", e);
		}
	}

	/**
	 * Sums the lengths of data files under acctDir, recursing into subdirectories, and records an
	 * entry per file. A data file whose response-header file exists is recorded with its length, a
	 * response-header file is recorded with a null size, and other metadata files are skipped. A
	 * previous analyzing marker still set at entry is treated as an unfinished analysis: usageData
	 * is reset and that account's files are purged. The current uid is then stored as the marker
	 * and cleared in the finally block.
	 */
	private long analyzeAccount(final Account acct, File acctDir) {
		LOG.warn("Analyze acct: " + acct);
		try {
			if (usageData.dataSource == null) {
				throw new IllegalStateException("CacheUsageDataSource not configured");
			}
			Integer analyzingAcctUid = usageData.dataSource.getAnalyzingAccount();
			if (analyzingAcctUid != null) {
				LOG.warn("Previously analyzing "
						+ analyzingAcctUid + ", unable to complete. Purging account");
				usageData.reset(); // Clear analyzing status, delete files
				try {
					purgeAccountFiles(analyzingAcctUid);
					LOG.warn("Purged acct "+analyzingAcctUid);
				} catch (IllegalAccessException e) {
					LOG.error("Error deleting cache directory", e);
				}
			}
		} catch (SQLException e1) {
			LOG.warn("Error getting account being analyzed", e1);
		}
		final long[] size = new long[] { 0L };
		try {
			try {
				if (usageData.dataSource == null) {
					throw new IllegalStateException("CacheUsageDataSource not configured");
				}
				usageData.dataSource.setAnalyzingAccount(acct.uid);
			} catch (SQLException e) {
				LOG.warn("Error setting current analyzing account", e);
			}
			// Don't count meta data files
			DirectoryReader callback = new DirectoryReader(acctDir, fileAccess,
				MoboConfigInstance.get().getGlobal().getCacheUsageMaxLastAccessTimeAgeSeconds(), true
			);
			FileFilter updateCacheUsageFilter = new FileFilter() {
				public boolean accept(File file) {
					if (file.isDirectory()) {
						// A subdirectory is analyzed by a recursive call, and its total is added
						// here.
						size[0] += analyzeAccount(acct, file);
					} else if (isDataFile(file)) {
						long length = file.length();
						size[0] += length;
						File headerFile = getHeaderFile(file);
						if (headerFile.exists()) {
							try {
								CacheEntry entry = new CacheEntry(
										FileKeys.getBaseName(headerFile), Long.valueOf(length),
										headerFile.lastModified());
								usageData.recordUsage(acct.uid, entry);
							} catch (SQLException e) {
								LOG.error("Error creating entry, acct=" + acct + " file="
										+ FileKeys.getBaseName(file), e);
							}
						}
					} else if (isHeaderFile(file.getName())) {
						try {
							CacheEntry entry = new CacheEntry(FileKeys.getBaseName(file), null,
									file.lastModified());
							usageData.recordUsage(acct.uid, entry);
						} catch (SQLException e) {
							LOG.error("Error creating entry, acct=" + acct + " file="
									+ FileKeys.getBaseName(file), e);
						}
					}
					return false;
				}
			};
			callback.scan(updateCacheUsageFilter);
		} finally {
			clearAnalyzingAccount();
		}

		LOG.warn("Done analyze acct: " + acct);
		return size[0];
	}

	/**
	 * Builds the response-header path for a file from its FileKeys base name plus .responseheaders
	 * in the same parent directory, or as a relative path when the file has no parent.
	 */
	protected static File getHeaderFile(File f) {
		String prefix = FileKeys.getBaseName(f) + ".responseheaders";
		String parent = f.getParent();
		if (parent != null) {
			return new File(parent, prefix);
		}
		return new File(prefix);
	}

	/**
	 * Matches on the extension alone, ignoring case, and treats a key whose extension cannot be
	 * read as not a header.
	 */
	static boolean isHeaderFile(String key) {
		try {
			return FileKeys.getExtension(key)
					.equalsIgnoreCase("responseheaders");
		} catch (AgentNotFoundException e) {
			return false;
		}
    }

    /**
     * Makes up to three passes over the account's stored rows while size[0] is above maxBytes. For
     * each row, it deletes the existing files that share the row's base name under each
     * FileSuffixes.ALL suffix and subtracts the deleted data bytes from size[0]. A row reached
     * after size[0] has dropped below maxBytes makes the callback return false with nothing
     * deleted. Any exception ends the passes, and the new total is stored in accountUsage if it
     * changed.
     */
    final List<String> evictOldestKeys(final Account acct, final long[] size, final long maxBytes, final long beginSize) {
        final File acctDir = new File(CacheDirectories.getPath(acct));
        final List<String> removedKeys = new LinkedList<String>();
        try {
            for (int i = 0; i < 3 && size[0] > maxBytes; i++) {
                SqlCallback cb = new SqlCallback() {
                    @Override
                    public boolean onRow(SqlStatement stmt, ResultSetWrapper r) throws SQLException {
                        ResultRow rs = new ResultRow(r);
                        RowValues v = new RowValues();
                        v.id = rs.values.getLong("id");
                        v.acctUid = rs.values.getLong("acct_uid");
                        v.lookupKey = rs.values.getString("lookup_key");
                        v.fileSize = rs.values.getLong("file_size");
                        v.fileTimestamp = rs.values.getLong("file_timestamp");
                        long fileSize = size[0];
                        if (fileSize < maxBytes) {
                            return false;
                        }
                        // The key is listed before deletion, so it is returned even when
                        // deleteFiles fails and subtracts 0.
                        removedKeys.add(v.lookupKey);
                        CacheFile cacheFile = new CacheFile(acctDir.getPath(), v.lookupKey);

                        String lookupKey = v.lookupKey;
                        String baseKey = FileKeys.getBaseName(cacheFile.file);

                        List<File> fileSet = new LinkedList<File>();
                        for (String suffix : FileSuffixes.ALL) {
                            File f = new File(cacheFile.dir, CacheFile.withSuffix(baseKey, suffix));
                            if (f.exists()) {
                                fileSet.add(f);
                            }
                        }
                        long deletedSize = deleteFiles(lookupKey, fileSet);
                        size[0] -= deletedSize;
                        return true;
                    }
                };
                if (usageData.dataSource == null) {
                    throw new IllegalStateException("CacheUsageDataSource not configured");
                }
                usageData.dataSource.forEachEntry(acct.uid, cb);
            }
        } catch (Exception e) {
            LOG.error("DB error deleting keys for account " + acct, e);
        }
        if (size[0] != beginSize) {
            accountUsage.put(acct.uid, size[0]);
            LOG.warn("Cache cleanup: prev=" + beginSize + " new=" + size[0] + " max=" + maxBytes);
        }
        LOG.warn("Cache update: updatedAccountSize="+size[0]+" maxCacheLimit="+maxBytes);
        return removedKeys;
    }

    /**
     * Example: a key stored at 400 bytes that is now 1,000 adds 600, an unknown key of 250 adds
     * 250, and an entry with a null size adds nothing, for a delta of 850. Shrinking files make
     * the delta negative, and a failed lookup counts the entry as new.
     */
    private long computeNewBytes(Account acct, Set<CacheEntry> files) {
        long bytes = 0;

        for (CacheEntry newEntry : files) {
            if (newEntry.size == null) {
                // Entries without a size are not counted
            } else {
                CacheEntry oldEntry = null;
                try {
                    if (usageData.dataSource == null) {
                        throw new IllegalStateException("CacheUsageDataSource not configured");
                    }
                    oldEntry = usageData.dataSource.lookupEntry(acct.uid, newEntry.key);
                } catch (SQLException e) {
                    LOG.error("Error looking up file " + newEntry.key + " for account " + acct, e);
                }
                if (oldEntry != null) {
                    bytes += newEntry.size - oldEntry.size;
                } else {
                    bytes += newEntry.size;
                }
            }
        }
        return bytes;
    }
	
	/**
	 * Deletes metadata files first and data files last, and returns only the data files' lengths,
	 * each measured before its delete succeeds. If any metadata file fails to delete, the method
	 * returns 0 at once and leaves the rest of the set, including the data file, in place. A null
	 * key or set also returns 0.
	 */
	private static long deleteFiles(String lookupKey, List<File> fileSet) {
		long totalBytes = 0;
		
		if (lookupKey != null && fileSet != null) {
			List<File> dataFiles = new ArrayList<File>();
	
			for (File file : fileSet) {
				if (isDataFile(file)) {
					assert(dataFiles.size() == 0);
					dataFiles.add(file);
				} else {
					if (file.delete()) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Deleted file " + StringUtils.mask(file.toString()));
						}
					} else {
                        LOG.error("Failure deleting " + StringUtils.mask(file.toString()));
                        // Abort deleting remaining parts
                        return 0;
                    }
	            }
	        }
	        
	        for (File file : dataFiles) {
	            long bytes = file.length();
	            if (file.delete()) {
	            	if (LOG.isDebugEnabled()) {
	            		LOG.debug("Deleted file " + StringUtils.mask(file.toString()));
	            	}
	            	totalBytes += bytes;
	            } else {
	                LOG.error("Failure deleting " + StringUtils.mask(file.toString()));
	            }
	        }
        }
        return totalBytes;
    }

    private static boolean isDataFile(File file) {
    	for (String suffix : METADATA_SUFFIXES) {
    		if (file.getName().endsWith(suffix)) {
    			return false;
    		}
    	}
    	return true;
	}

	/**
	 * Writes each entry on its own; a failed write is logged and the remaining entries still go
	 * through.
	 */
	private void updateRecords(int acctUid, final Set<CacheEntry> files) {
        for (CacheEntry entry : files) {
            try {
                usageData.recordUsage(acctUid, entry);
            } catch (SQLException e) {
                LOG.error("Error updating record " + entry, e);
            }
        }
    }

    private void clearAnalyzingAccount() {
        try {
            usageData.reset();
        } catch (SQLException e) {
            LOG.warn("Error clearing current analyzing account", e);
        }
    }

    private static boolean containsKey(List<String> keys, String key) {
        if (keys != null) {
            for (String candidate : keys) {
                if (candidate.equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
