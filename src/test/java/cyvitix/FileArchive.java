package cyvitix;

import java.io.IOException;
import java.io.RandomAccessFile;

/** an ArchiveMarks that opens the named file where the program would ask for one */
class FileArchive extends ArchiveMarks {
	String path;

	FileArchive(String path) { this.path = path; }

	RandomAccessFile open(String mode) {
		filename = path;
		try { return new RandomAccessFile(path, mode); } catch (IOException e) { return null; }
	}

	public RandomAccessFile openWritingFile(String prompt) { return open("rw"); }
	public RandomAccessFile openReadingFile(String prompt) { return open("r"); }
	public RandomAccessFile openReadWriteFile(String prompt) { return open("rw"); }
}
