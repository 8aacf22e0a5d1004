/*
 * Exercises FileUtility: concurrent moves into a folder that does not exist yet, finding files
 * older than a cutoff in nested folders, and the size reported for a single file.
 */
package com.sap.mcm.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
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
 * files, which the first ones create, at the same time; the trims find old files and the sizes
 * sum them.
 */
public class FileUtilityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void movesAtOnceIntoANewFolderAllArrive() throws Exception {
		int threads = 4;
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try {
			// 200 rounds, each with a folder path of its own that no earlier round created, so
			// every round's four moves race to create the same parent.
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
					// get rethrows a task's exception wrapped, so a move that throws fails the
					// test as well as one that returns false.
					assertTrue("round " + round, move.get());
				}
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void oldFilesAreFoundInAFolderThatJustGotANewOne() throws Exception {
		File document = new File(temp.getRoot(), "mydocuments/1");
		document.mkdirs();
		File old = new File(document, "Old.txt");
		Files.write(old.toPath(), "old".getBytes());
		long hourAgo = System.currentTimeMillis() - 3600000;
		// Old.txt's time is one second before the cutoff of an hour ago (3600000 ms), while
		// New.txt keeps the current time, so only Old.txt is found, two levels below the searched
		// root.
		old.setLastModified(hourAgo - 1000);
		Files.write(new File(document, "New.txt").toPath(), "new".getBytes());
		assertEquals(Arrays.asList(old.getPath()), FileUtility.findOldFiles(temp.getRoot().getPath(), hourAgo));
	}

	@Test
	public void theSizeOfAFileIsItsLength() throws Exception {
		File file = temp.newFile();
		Files.write(file.toPath(), "Seventeen bytes..".getBytes());
		// The text is 17 ASCII characters, so 17 bytes.
		assertEquals(17, FileUtility.getDirectorySize(file.getPath()));
	}
}
