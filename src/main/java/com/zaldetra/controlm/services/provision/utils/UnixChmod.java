/*
 * Applies symbolic chmod modes on POSIX file systems. compile parses a mode once into a Changer of
 * ordered clauses, and chmod reads a file's permissions, passes them through Changer.apply and
 * writes the result back. TreeVisitor, used with Files.walkFileTree, calls chmod on every folder
 * and file. Any parse error is an IllegalArgumentException carrying the whole mode.
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * chmod with a symbolic mode such as "u+rx" or "go-w,u+x" on POSIX file systems.
 */
public class UnixChmod {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(UnixChmod.class.getName());

	private UnixChmod() {
	}

	/**
	 * A compiled symbolic mode: applied to a set of permissions it gives the new set.
	 */
	public static class Changer {
		/**
		 * Parallel lists filled together in compile: index i holds the permission set and operator
		 * of clause i.
		 */
		private final List<Set<PosixFilePermission>> perms = new ArrayList<>();
		private final List<Character> ops = new ArrayList<>();

		public Set<PosixFilePermission> apply(Set<PosixFilePermission> current) {
			// Copies current into a new set, so the caller's set is left unchanged.
			Set<PosixFilePermission> result = EnumSet.noneOf(PosixFilePermission.class);
			result.addAll(current);
			for (int i = 0; i < ops.size(); i++) {
				// Clauses apply left to right. For "a-w,u+w" on rw-r--r--, the first clause
				// removes every write bit, giving r--r--r--, and the second adds the owner's back,
				// giving rw-r--r--.
				if (ops.get(i) == '+') {
					result.addAll(perms.get(i));
				} else {
					result.removeAll(perms.get(i));
				}
			}
			return result;
		}
	}

	/**
	 * Walks a tree and applies the changer to every file and folder in it.
	 */
	public static class TreeVisitor extends SimpleFileVisitor<Path> {
		private final Changer changer;

		public TreeVisitor(Changer changer) {
			this.changer = changer;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
			// A folder is changed before its entries are visited, so a mode such as "u+rx" takes
			// effect before the walk reads the folder.
			chmod(dir, changer);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			chmod(file, changer);
			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * @param mode comma separated clauses of [ugoa]*[+-][rwx]*; no who means a (all)
	 */
	public static Changer compile(String mode) {
		Changer changer = new Changer();
		for (String clause : mode.split(",")) {
			int opIdx = indexOfOp(clause);
			if (opIdx < 0) {
				throw new IllegalArgumentException("invalid chmod mode: " + mode);
			}
			String who = clause.substring(0, opIdx);
			// An 'a' anywhere means all, so "ua" is "ugo".
			if (who.isEmpty() || who.contains("a")) {
				who = "ugo";
			}
			Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
			for (char w : who.toCharArray()) {
				// A who letter other than u, g or o is rejected.
				String cls = w == 'u' ? "OWNER_" : w == 'g' ? "GROUP_" : w == 'o' ? "OTHERS_" : null;
				if (cls == null) {
					throw new IllegalArgumentException("invalid chmod mode: " + mode);
				}
				// The set is every who combined with every permission: "go+rx" gives GROUP_READ,
				// GROUP_EXECUTE, OTHERS_READ and OTHERS_EXECUTE. "u+" gives an empty set and
				// changes nothing. Letters other than r, w and x, and a second '+' or '-' as in
				// "u+r-w", are rejected.
				for (char p : clause.substring(opIdx + 1).toCharArray()) {
					String name = p == 'r' ? "READ" : p == 'w' ? "WRITE" : p == 'x' ? "EXECUTE" : null;
					if (name == null) {
						throw new IllegalArgumentException("invalid chmod mode: " + mode);
					}
					perms.add(PosixFilePermission.valueOf(cls + name));
				}
			}
			// The operator is the first '+' or '-' in the clause. A clause with neither, such as
			// "u=rw", or an empty mode, is rejected.
			changer.ops.add(clause.charAt(opIdx));
			changer.perms.add(perms);
		}
		return changer;
	}

	private static int indexOfOp(String clause) {
		for (int i = 0; i < clause.length(); i++) {
			if ("+-".indexOf(clause.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Applies the changer to one file; a failure (such as a file system without POSIX
	 * permissions) is logged and the file left as it is.
	 */
	public static void chmod(Path path, Changer changer) {
		try {
			// Read and write are separate steps and follow symbolic links, since no link option is
			// given.
			Files.setPosixFilePermissions(path, changer.apply(Files.getPosixFilePermissions(path)));
		} catch (IOException | UnsupportedOperationException e) {
			// Only the message is logged; a TreeVisitor walk goes on to the next entry.
			logger.warn("failed to change permissions of {}: {}", path, e.getMessage());
		}
	}
}
