/*
 * Operations on the PC connection: send a header and message pair, read the browsed file list and
 * path, start or close transfers, and read the PC's paths and disks.
 */
package me.kacper.barszczewski.pcac;

import java.io.IOException;
import java.util.List;

interface SocketInterface
{
	void send(String header, String message) throws IOException;

	List<MyFile> getFiles();

	String getFilesPath();

	void sendFiles(List<MyFile> tempFile, String savePath) throws IOException;

	void closeFileTransfer();

	void requestFilesFromServer(List<MyFile> tempFile, String tempPath) throws IOException;

	String[] getPcDirectoryPath();

	List<RootDisk> getPcRootDisks();
}
