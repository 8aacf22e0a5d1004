package com.sap.mcm.android.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The content threads of a repository move their downloads into the repository's folder of synced
 * files, which the first ones create, at the same time.
 */
public class FileUtilityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void movesAtOnceIntoANewFolderAllArrive() throws Exception {
		int threads = 4;
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			for (int round = 0; round < 200; round++) {
				File folder = new File(temp.getRoot(), "synced" + round + "/mydocuments");
				CyclicBarrier start = new CyclicBarrier(threads);
				List<Future<Boolean>> moved = new ArrayList<Future<Boolean>>();
				for (int i = 0; i < threads; i++) {
					String download = temp.newFile().getPath();
					String target = new File(folder, String.valueOf(i)).getPath();
					moved.add(pool.submit(() -> {
						start.await();
						return FileUtility.moveFile(download, target);
					}));
				}
				for (Future<Boolean> move : moved) {
					assertTrue("round " + round, move.get());
				}
			}
		} finally {
			pool.shutdown();
		}
	}
}
