/*
 * Connects to a PC over TCP, runs a handshake that reads the PC's directory paths and disks, then
 * loops on a background thread reading header strings and dispatching on them to fill a file list,
 * start transfer services or show errors. init must run first: it creates the socket, the outC and
 * inC streams and the ConnectionThread that most other methods delegate to. Outgoing commands go
 * through outC and incoming data through inC. Transfers start when sendFiles or
 * requestFilesFromServer sends "FT". The PC answers with R_FILES or S_FILES, which parks the
 * reader thread until something notifies connectionThread. Override answers are shared flags set
 * by dialog callbacks, which then wake the thread waiting on a stream.
 */
package me.kacper.barszczewski.pcac;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.StrictMode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

class SocketConnection implements SocketInterface, TransferConnection
{
	private PcConnection selectedConnection;
	private Context mainActivityContext;
	private MyHandler dialogHandler;
	/**
	 * Only stored and returned by its accessor pair.
	 */
	private int transferMode;
	protected OutConnection outC = null;
	/**
	 * Replaced by each sendFiles or requestFilesFromServer call with the caller's list.
	 */
	public List<MyFile> tempFile = new ArrayList<>();
	private Socket socket;
	private UIInterface uiInterface;
	private List<RootDisk> rootDisks = new ArrayList<>();
	/**
	 * Index 0 and 1 hold the first two strings the PC sends during the handshake.
	 */
	private String[] pcDirectoryPaths = new String[2];

	/**
	 * Set from the override dialogs and reset to false in sendEndTransferRequest after each
	 * transfer.
	 */
	private boolean shouldOverride = false;
	/**
	 * Cleared by "override all", so later files skip the dialog until sendEndTransferRequest sets
	 * it back to true.
	 */
	private boolean shouldAskForOverride = true;

	protected String tempPath;

	protected ConnectionInterface connectionInterface;
	protected InConnection inC;
	Thread connectionThread;
	ConnectionThread connection;

	SocketConnection(PcConnection selectedConnection, MainActivity mainActivity)
	{
		this.dialogHandler = mainActivity.dialogHandler;
		this.mainActivityContext = mainActivity;

		this.connectionInterface = mainActivity;
		this.uiInterface = mainActivity;
		this.selectedConnection = selectedConnection;
		// Lifts StrictMode checks for the calling thread, so blocking socket calls made there are
		// not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	/**
	 * Blocks until the TCP connect succeeds or throws, then wraps the socket streams and starts
	 * the reader thread, which performs the handshake before dispatching anything.
	 */
	@SuppressWarnings("resource")
	public void init() throws IOException
	{
		pm("Trying connect to " + selectedConnection.getInetAddress() + ":" + selectedConnection.getPort());

		socket = new Socket();
		socket.connect(new InetSocketAddress(selectedConnection.getInetAddress(), selectedConnection.getPort()));
		// Zero means reads never time out, so the reader loop blocks on readMRoot until data
		// arrives or the socket fails.
		socket.setSoTimeout(0);

		pm("Connection established");
		dialogHandler.showProgressDialog(mainActivityContext, R.string.please_wait, R.string.exchanging_data_wait, false, false, null);

		outC = new OutConnection(socket.getOutputStream(), this);
		inC = new InConnection(socket.getInputStream(), this);

		connectionThread = new Thread(connection = new ConnectionThread());
		connectionThread.start();
	}

	private void startExchangingData()
	{
		try
		{
			pm("Connection request");
			outC.writeCRoot("DISK_INFO_REQUEST");
			String s;
			// Reads a fixed message order: two directory paths, then name/value pairs until
			// "END_D". For example "A", "B", "C:", "x", "END_D" gives paths [A, B] and one
			// RootDisk("C:", "x").
			pcDirectoryPaths[0] = new String(inC.readM()).trim();
			pcDirectoryPaths[1] = new String(inC.readM()).trim();
			while(!(s = new String(inC.readM()).trim()).equals("END_D"))
			{
				pm(s);
				rootDisks.add(new RootDisk(s, new String(inC.readM()).trim()));
			}
			pm("Sending connection request");
			outC.writeCRoot("ESTABLISH_CONNECTION");
		}
		catch(IOException ioException)
		{
			// A failed handshake disconnects and replaces the waiting dialog with an error alert;
			// run still continues into its loop afterwards.
			connectionInterface.disconnectFromServer();
			dialogHandler.dismissProgressDialog();
			dialogHandler.showAlertDialog(mainActivityContext, R.string.error, R.string.exchanging_data_error, R.string.ok, 0, (dialog1, which) -> dialog1.dismiss(), null);
		}
	}

	void setFileExplorer(MyFileExplorer fileExplorer)
	{
		connection.setFileExplorer(fileExplorer);
	}


	/**
	 * Writes the header, then the message, and flushes so both leave together.
	 */
	@Override
	public void send(String header, String message) throws IOException
	{
		System.out.println("Sending: root='" + header + "' m='" + message + "'");
		outC.writeCRoot(header);
		outC.writeS(message);
		outC.flush();
	}

	@Override
	public List<MyFile> getFiles()
	{
		return connection.fileList;
	}

	@Override
	public String getFilesPath()
	{
		return connection.path;
	}

	/**
	 * Sets the flag and the list on the caller's thread. The worker thread then sends the FT
	 * header, direction, save path, file count and size, so the recursive size walk stays off the
	 * caller.
	 */
	@Override
	public void sendFiles(List<MyFile> tempFile, final String savePath) throws IOException
	{
		connection.shouldTransferFiles = true;
		dialogHandler.showProgressDialog(mainActivityContext, R.string.preparing_transfer, R.string.please_wait, false, false, null);
		this.tempFile = tempFile;

		new Thread(() ->
		{
			try
			{
				outC.writeCRoot("FT");
				outC.writeS("DEVICE_TO_PC");
				System.out.println("Sending save path: '" + savePath + "'");
				outC.writeS(savePath);

				FileInfo fi = getFileInfo(tempFile.toArray(new MyFile[tempFile.size()]));

				int numberOfFiles = fi.getNumberOfFiles();
				// Divides the summed lengths by 1024² and truncates. For example 3,500,000 bytes /
				// 1,048,576 ≈ 3.34 is sent as 3.
				long size = (long) (fi.getFilesSize() / Math.pow(1024, 2));

				pm("Number of files: " + numberOfFiles);
				pm("Size: " + size);

				outC.writeS(String.valueOf(numberOfFiles));
				outC.writeS(String.valueOf(size));

				dialogHandler.dismissProgressDialog();
				uiInterface.filesTransferInitialize(numberOfFiles, size);
			}
			catch(IOException ex)
			{
				dialogHandler.dismissProgressDialog();
				dialogHandler.showAlertDialog(mainActivityContext, R.string.error, R.string.preparing_transfer_error, R.string.ok, 0, (dialog1, which) -> dialog1.dismiss(), null);
				ex.printStackTrace();
			}
		}).start();

	}

	/**
	 * Recurses into directories and counts only non-directory entries, so a folder holding two
	 * 10-byte files adds a count of 2 and 20 bytes; directories themselves add nothing.
	 */
	private FileInfo getFileInfo(MyFile... files)
	{
		FileInfo fi = new FileInfo();
		for(MyFile f : files)
		{
			if(f.isDirectory())
			{
				fi.inc(getFileInfo(f.listMyFiles()));
			}
			else fi.inc(f.length(), 1);
		}
		return fi;
	}

	/**
	 * Unlike sendFiles, this writes on the caller's thread: "FT", "PC_TO_DEVICE", one path per
	 * file, then the "F_END" terminator the PC reads up to.
	 */
	@Override
	public void requestFilesFromServer(List<MyFile> tempFile, String tempPath) throws IOException
	{
		dialogHandler.showProgressDialog(mainActivityContext, R.string.please_wait, R.string.preparing_transfer, false, false, null);

		connection.shouldTransferFiles = true;
		this.tempFile = tempFile;
		this.tempPath = tempPath;

		outC.writeCRoot("FT");
		outC.writeS("PC_TO_DEVICE");
		for(int i = 0; i < tempFile.size(); i++)
		{
			outC.writeS(tempFile.get(i).getPath());
		}
		outC.writeS("F_END");
		pm("Sending file request");
	}

	/**
	 * Clears the transfer flag before closing the file send on both streams.
	 */
	@Override
	public void closeFileTransfer()
	{
		pm("End transfer request");
		connection.shouldTransferFiles = false;

		outC.closeFileSend();
		inC.closeFileSend();
	}

	@Override
	public String[] getPcDirectoryPath()
	{
		return pcDirectoryPaths;
	}

	@Override
	public List<RootDisk> getPcRootDisks()
	{
		return rootDisks;
	}

	/**
	 * The three buttons mean override this file, override all (stop asking), or skip. Dismissal
	 * notifies inC's monitor to wake the thread waiting on it.
	 */
	@Override
	public void askForOverride(String name)
	{
		dialogHandler.showAlertDialog(mainActivityContext, R.string.askOverrideTitle, mainActivityContext.getString(R.string.askOverride, name), R.string.overrideB, R.string.overrideAllB, R.string.skipB, (dialog1, which) -> {
			shouldOverride = true;
		}, (dialog1, which) -> {
			shouldAskForOverride = false;
			shouldOverride = true;
		}, (dialog1, which) -> {
			shouldOverride = false;
		}, dialog1 -> {synchronized(inC) {inC.notify();}});
	}

	/**
	 * Same choices as askForOverride, but dismissal wakes the thread waiting on outC's monitor
	 * instead.
	 */
	@Override
	public void askForOverrideW(String name)
	{
		dialogHandler.showAlertDialog(mainActivityContext, R.string.askOverrideTitle, mainActivityContext.getString(R.string.askOverride, name), R.string.overrideB, R.string.overrideAllB, R.string.skipB, (dialog, which) -> {
			shouldOverride = true;
		}, (dialog, which) -> {
			shouldAskForOverride = false;
			shouldOverride = true;
		}, (dialog, which) -> {
			shouldOverride = false;
		}, (dialog) -> {synchronized(outC) {outC.notify();}});
	}

	@Override
	public void skipFile() throws IOException
	{
		outC.writeS("FILE_SKIP");
	}

	@Override
	public boolean shouldAskForOverride()
	{
		return shouldAskForOverride;
	}

	@Override
	public boolean shouldOverride()
	{
		return shouldOverride;
	}

	@Override
	public void setShouldOverride(boolean shouldOverride)
	{
		this.shouldOverride = shouldOverride;
	}

	@Override
	public void startTransfer() throws IOException
	{
		outC.writeS("FILE_START");
	}

	@Override
	public String readM() throws IOException
	{
		return inC.readS().trim();
	}

	void setTransferMode(int transferMode)
	{
		this.transferMode = transferMode;
	}

	int getTransferMode()
	{
		return transferMode;
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes both streams before the socket.
	 */
	void disconnect() throws IOException
	{
		inC.close();
		outC.close();
		socket.close();
		pm("Disconnected from server");
	}

	/**
	 * Tells the PC first, so it can end its side before this end closes.
	 */
	void requestDisconnect() throws IOException
	{
		outC.writeCRoot("DISCONNECT");
		disconnect();
	}

	boolean isSendingFile()
	{
		return connection.isTransferringFiles;
	}

	private void pm(String s)
	{
		System.out.println(SocketConnection.class.getName() + " >>> " + s);
	}

	/**
	 * Reader loop run on connectionThread. It keeps the browsed path and file list, and the
	 * transfer flags read from other threads.
	 */
	class ConnectionThread implements Runnable
	{
		private String path;
		private MyFileExplorer myFileExplorer;
		private List<MyFile> fileList = new ArrayList<>();
		/**
		 * Volatile because isSendingFile and closeFileTransfer access these flags from threads
		 * other than the loop.
		 */
		volatile boolean isTransferringFiles = false, shouldTransferFiles = true;

		@Override
		public void run()
		{
			startExchangingData();
			while(!socket.isClosed())
			{
				String cRoot;
				try
				{
					// Each iteration reads one header and lets its handler read any payload.
					// Unknown headers are ignored, and the loop exits when the socket is closed.
					cRoot = new String(inC.readMRoot()).trim();
					switch(cRoot)
					{
						case "DEF_PATH":
							setDefaultPathForPc();
							break;
						case "CONNECTION_ACCEPTED":
							dialogHandler.dismissProgressDialog();
							uiInterface.showLayout(1);
							break;
						case "PATH":
							readPath();
							break;
						case "DIRECTORY":
							readDirectory();
							break;
						case "FILE":
							readFile();
							break;
						case "P_END":
							setFilesInExplorer();
							break;
						case "R_FILES":
							startWritingFiles();
							break;
						case "S_FILES":
							startReadingFiles();
							break;
						case "DISCONNECTED":
							connectionInterface.disconnectFromServer();
							break;
						case "THROW_ERROR":
							showErrorDialog();
							break;
					}
				}
				catch(IOException exception)
				{
					// Any read failure tears down the dialogs, reports the error and ends the
					// thread by returning.
					dialogHandler.dismissProgressDialog();
					dialogHandler.dismissAlertDialog();
					connectionInterface.connectionError();
					pm("Connection error: " + exception.getCause());
					if(myFileExplorer != null && myFileExplorer.sendFileClass != null)
						myFileExplorer.sendFileClass.dismissTransferDialog();
					return;
				}
			}
		}

		/**
		 * Consumes one message as the alert text.
		 */
		private void showErrorDialog() throws IOException
		{
			final String message = new String(inC.readM()).trim();
			dialogHandler.showAlertDialog(mainActivityContext, R.string.error, message, R.string.ok, 0, (dialog, which) -> dialog.dismiss(), null);
		}

		private void startReadingFiles()
		{
			isTransferringFiles = true;
			uiInterface.keepScreenOn();
			uiInterface.startService(SendFilesService.PC_TO_DEVICE);
			// Parks the reader loop in wait() on connectionThread until it is notified, so the
			// transfer service can use inC without this loop reading from it.
			synchronized(connectionThread)
			{
				try
				{
					connectionThread.wait();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		private void startWritingFiles()
		{
			isTransferringFiles = true;
			uiInterface.keepScreenOn();
			uiInterface.startService(SendFilesService.DEVICE_TO_PC);
			synchronized(connectionThread)
			{
				try
				{
					connectionThread.wait();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * Scans tempPath so the media store sees received files, sends "END_F", notifies the UI,
		 * and resets the override flags so the next transfer asks again.
		 */
		void sendEndTransferRequest(boolean success) throws IOException
		{
			pm("Sending end request");
			MediaScannerConnection.scanFile(mainActivityContext, new String[]{tempPath}, null, null);
			outC.flush();
			outC.writeCRoot("END_F");

			uiInterface.notifyAllFilesHasBeenSent(success);
			uiInterface.removeKeepScreenOn();

			shouldAskForOverride = true;
			shouldOverride = false;

			isTransferringFiles = false;
		}

		/**
		 * Sends "FILE_ERROR" then "FILE_CLOSE". If writing fails and the socket reports not
		 * connected, it opens a new socket to the same address, and if that fails it shows an
		 * error and switches to layout 0.
		 */
		protected void sentCloseTransferInformation()
		{
			try
			{
				outC.writeS("FILE_ERROR");
				pm("Writing 'FILE_ERROR' from closeFileTransfer");
				outC.writeS("FILE_CLOSE");
				pm("(CLOSE FILES SEND) All message has been send");
			}
			catch(IOException e)
			{
				e.printStackTrace();
				if(!socket.isConnected())
				{
					try
					{
						socket = new Socket(selectedConnection.getInetAddress(), selectedConnection.getPort());
					}
					catch(IOException e1)
					{
						dialogHandler.showAlertDialog(mainActivityContext, R.string.connection_error, mainActivityContext.getString(R.string.could_not_connect, e.getMessage()), R.string.ok, 0, (dialog, which) -> {
							dialog.dismiss();
						}, null);
						uiInterface.showLayout(0);
						e.printStackTrace();
					}
				}
			}
		}

		protected void errorFileWriting(final String message)
		{
			uiInterface.closeSendingFileDialog();
			dialogHandler.showAlertDialog(mainActivityContext, R.string.error, message, R.string.ok, 0, (dialog1, which) -> dialog1.dismiss(), null);
		}


		/**
		 * The message is read even with no explorer attached, so the stream stays aligned with the
		 * next header.
		 */
		private void setDefaultPathForPc() throws IOException
		{
			final String defaultPath = new String(inC.readM()).trim();

			if(myFileExplorer != null)
			{
				myFileExplorer.setDefaultPathForPc(defaultPath);
				// notifyAll requires holding the monitor of the waiting object
				synchronized(myFileExplorer.sendFileClass)
				{
					myFileExplorer.sendFileClass.notifyAll();
				}
			}
		}

		/**
		 * Runs after "P_END", when every FILE and DIRECTORY entry of the listing has been read.
		 */
		private void setFilesInExplorer()
		{
			uiInterface.notifyNewData();
			uiInterface.notifyDataSetChanged();
		}

		/**
		 * The full path is built on the loop thread before posting, so the entry keeps the path
		 * current when it was read, and fileList is only changed on the handler's thread.
		 */
		private void readFile() throws IOException
		{
			final MyFile file = new MyFile(path + "/" + new String(inC.readM()).trim());
			dialogHandler.post(() -> fileList.add(file));
		}

		private void readDirectory() throws IOException
		{
			final MyFile file = new MyFile(path + "/" + new String(inC.readM()).trim());
			file.setDirectory(true);
			dialogHandler.post(() -> fileList.add(file));
		}

		/**
		 * A new "PATH" starts a listing: the path is updated at once, and the list clear is posted
		 * in order ahead of the entries that follow.
		 */
		private void readPath() throws IOException
		{
			path = new String(inC.readM()).trim();
			pm("New path: " + path);
			dialogHandler.post(() -> fileList.clear());
		}

		void setFileExplorer(MyFileExplorer fileExplorer)
		{
			this.myFileExplorer = fileExplorer;
		}

	}

}
