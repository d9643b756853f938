/*
 * Runs one of two background loops for the hardware service, chosen by mode. Mode 0 repeatedly
 * scans the service's printer folder, reads each unseen file, sends its text to the active printer
 * type, records the file name in the service's pending command set and deletes the file. Any other
 * mode listens on the configured port and hands each accepted connection to its own client handler
 * thread. Both loops read printer settings and flags from the shared service object, so those must
 * be set before a job arrives.
 */
package app.hardware;

import androidx.appcompat.widget.ServicePrinter;

import br.com.torvelio.ixmefen.services.HardwareService;

import app.printer.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import bluetooth.BluetoothLink;
import network.NetworkLink;
import printer.LinePrinter;
import printer.ReceiptPrinter;
import server.ClientHandler;

import util.AppUtils;

public final class PrintJobThread extends Thread {
	// 0: watches the printer folder for print jobs, otherwise runs the socket server
	public final int mode;
    public final HardwareService service;

    public PrintJobThread(HardwareService service, int mode) {
        this.mode = mode;
        this.service = service;
    }
    
	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			// The scan repeats until the thread is interrupted; an exception in one pass is logged
			// at the bottom, and the next pass starts over.
			while (!isInterrupted()) {
				try {
					File printerFolder = new File(service.getFilesDir() + "/printer/");
					File[] files = printerFolder.listFiles();

					if (files != null) {
						for (File file : files) {
							// Names already in the pending set are skipped, so a handled file that
							// could not be deleted is not printed again.
							if (!service.pendingCommands.contains(file.getName())) {
								FileInputStream fis = new FileInputStream(file);
								BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
								String fileText = "";
								String line = "";

								try {
									while ((line = reader.readLine()) != null) {
										fileText += line;
									}
								} finally {
									reader.close();
								}
								// readLine drops line breaks, so breaks come only from literal
								// backslash-n sequences: file lines "ab\n" and "cd" become "ab", a
								// newline, then "cd".
								fileText = fileText.replace("\\n", "\n");

								// An empty file is not printed, recorded or deleted, so it is
								// found again on every pass.
								if (!fileText.isEmpty()) {
									AppUtils.log(service, String.format("Found a file %s.", file.getName()));

									// Type 0 does not print here: it stores the text and requests
									// USB permission, and the permission receiver later prints the
									// stored data.
									if (service.activePrinterType == 0) {
										AppUtils.log(service, String.format("Printing file %s.", file.getName()));
										service.pendingPrintData = fileText;

										service.requestPrinterPermission();
									} else if (service.activePrinterType == 1) {
										AppUtils.log(service, String.format("Printing file %s.", file.getName()));

										// The first job connects by name and waits one second
										// before marking the service as printing, so later jobs
										// skip this connect.
										if (!service.printing) {
											String printerName = service.activePrinterName;

											service.connectPrinter(printerName);

											try {
												Thread.sleep(1000L);
												service.printing = true;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										if (service.activePrinterLink != null) {
											if (!service.printerManager.connected) {
												// keep reconnecting for up to 30 seconds
												for (long deadline = System.currentTimeMillis() + 30000L; !service.printerManager.connected
														&& System.currentTimeMillis() <= deadline;) {
													String printerName = service.activePrinterName;

													service.connectPrinter(printerName);
												}

												try {
													Thread.sleep(1000L);
													service.printing = true;
												} catch (Exception ex) {
													ex.printStackTrace();
												}
											}

											// Text is sent only when the manager reports ready;
											// otherwise the file is still recorded and deleted
											// below.
											if (service.printerManager.ready) {
												LinePrinter printer = new LinePrinter(service.activePrinterLink,
														service.activePrinterDpi, service.activePrinterWidth,
														(int) service.activePrinterCharCount, service.activePrinterEncoding);
												printer.printLines(fileText);
											}
										}
									} else if (service.activePrinterType == 2) {
										AppUtils.log(service, String.format("Printing file %s.", file.getName()));
										NetworkLink link = new NetworkLink(service.activePrinterIpAddress,
												service.activePrinterPort);
										ReceiptPrinter printer = new ReceiptPrinter(link, service.activePrinterDpi,
												service.activePrinterWidth, (int) service.activePrinterCharCount,
												service.activePrinterEncoding);
										printer.printText(fileText);
									} else if (service.activePrinterType == 4) {
										BluetoothLink link = new BluetoothLink(service, service.activePrinterMacAddress,
												service.activePrinterName);
										ReceiptPrinter printer = new ReceiptPrinter(link, service.activePrinterDpi,
												service.activePrinterWidth, (int) service.activePrinterCharCount,
												service.activePrinterEncoding);
										printer.printTextFeed(fileText);
									} else if (service.activePrinterType == 3) {
										AppUtils.log(service, String.format("Printer: %s", service.activePrinterName));

										// Type 3 prints only for this one service name, after a
										// one-second pause; other names are logged and nothing is
										// printed.
										if (service.activePrinterName.equals("com.xcheng.printerservice")) {
											ServicePrinter link = new ServicePrinter(service.getApplicationContext());
											ReceiptPrinter printer = new ReceiptPrinter(link, service.activePrinterDpi,
													service.activePrinterWidth, (int) service.activePrinterCharCount,
													service.activePrinterEncoding);

											try {
												Thread.sleep(1000L);
											} catch (Exception ex) {
												ex.printStackTrace();
											}

											printer.printLines(fileText);
										}
									}

									// Every non-empty file reaches this point whatever the printer
									// type, including types with no branch above, so it is
									// recorded and its deletion is attempted.
									service.pendingCommands.add(file.getName());
									AppUtils.log(service, String.format("Printed file %s. Deleting...", file.getName()));
									file.delete();
								}
							}
						}
					}
				} catch (Exception e) {
					AppUtils.logError(service, "HardwareService", e.getMessage(), e.getStackTrace());
					e.printStackTrace();
				}
			}
			return;

		default:
			int serverPort = ServerConfig.port;
			AppUtils.log(service, "Starting ServerThread...");

			try (ServerSocket server = new ServerSocket()) {
				// Address reuse is enabled before binding so that the port can be bound again
				// right after an earlier socket on it has closed.
				server.setReuseAddress(true);
				server.bind(new InetSocketAddress(serverPort));
				AppUtils.log(service, "Server is listening on port " + serverPort);

				// The accept loop has no exit of its own; only an IOException ends it, and
				// try-with-resources then closes the server socket.
				while (true) {
					Socket client = server.accept();
					AppUtils.log(service, "New client connected");
					ClientHandler handlerThread = new ClientHandler(service, client);
					handlerThread.start();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
}
