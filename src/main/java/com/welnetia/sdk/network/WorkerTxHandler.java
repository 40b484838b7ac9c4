/*
 * Sends JSON jobs and commands to one client, opening a new TCP connection for each attempt and
 * recording every outcome on the client's ClientInfo. The constructor links itself to that
 * ClientInfo and starts a SendHandler thread. That thread waits on the queue monitor, sends the
 * head of the local job list, then drains the optional orderQueue in order. addQueue and destory
 * notify the same monitor to wake it. The background sends and the public sendCmd and
 * sendCmdRxBinary calls all pass through the sendBusy gate, so only one exchange with the client
 * runs at a time.
 */
package com.welnetia.sdk.network;

import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnProgressListener;
import com.welnetia.sdk.data.ClientInfo;
import com.welnetia.sdk.setting.PrefManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerTxHandler {
	private static final String TAG = "TxNetManager";

	/**
	 * Optional second job source, drained after the local queue; an entry is advanced with
	 * moveNext only after it was sent successfully.
	 */
	public WorkerQueueInterface orderQueue;
	/**
	 * Holds the pending jobs and is also the monitor for wait/notify between producers and the
	 * sender thread; the head is removed only after it is sent or skipped.
	 */
	LinkedList<JSONObject> queue = null;
	int port;
	SendHandler handler;
	/**
	 * Number of connection attempts per job in send, and the attempt limit in sendCmd.
	 */
	final static int RETRY_MAX = 10;

	ClientInfo info;

	/**
	 * Set under the queue lock by destory; the sender thread checks it before and after each wait.
	 */
	boolean stop = false;

	WorkerHelper helper = DishManager.getWorkerHelper();

	/**
	 * True while one exchange holds the link to the client; waiters block on this object's monitor
	 * until the holder clears it and calls notify.
	 */
	AtomicBoolean sendBusy;

	/**
	 * Starts one sender thread per client. That thread reads info, so it starts once info is
	 * assigned.
	 */
	public WorkerTxHandler(ClientInfo info,
						   final int port,
						   WorkerQueueInterface orderQueue) {
		this.orderQueue = orderQueue;
		this.sendBusy = new AtomicBoolean(false);
		this.queue = new LinkedList<JSONObject>();
		this.port = port;
		this.handler = new SendHandler();
		this.info = info;
		// Registers this handler on the client record; SendHandler.destroy later clears that link
		// and nulls info.
		this.info.setTxHandler(this);

		Thread thread = new Thread(this.handler);
		thread.setName(TAG+"("+info.getAddress()+")");
		thread.start();

		if(DishManager.getInstance() != null)
			DishManager.getInstance().notifyNetworkObserver(null);
	}

	public void log(String msg) {
		if (helper != null) helper.log(TAG, msg);
	}

	public void message(String msg) {
		if (helper != null) helper.message(TAG, msg);
	}

	public void error(String msg) {
		if (helper != null) helper.error(TAG, msg);
	}

	public void warning(String msg) {
		if (helper != null) helper.warning(TAG, msg);
	}

	/**
	 * Saves the client record first, then, under the queue lock, sets stop, closes any open socket
	 * and wakes the sender thread, which returns at its stop check.
	 */
	public void destory() {
		try {
			if(info != null) {
				info.save();
				log("WorkerTxHandler(" + info.getAddress() + ") shutdown in progress");
			}
		} catch (Exception e) {
			Log.e(TAG, "WorkerTxHandler.destory() Exception:" + e.getMessage(), e);
			error("destory  has encounter " + e.getClass().toString() + ": " + e.getMessage());
		}
		synchronized (queue) {
			this.stop = true;
			handler.destroy();
			queue.notify();
		}
	}

	/**
	 * A job is skipped when an already queued job has the same toString text, e.g. adding the same
	 * ping twice leaves one entry; a null job is never queued.
	 */
	public void addQueue(JSONObject job) {
		synchronized (queue) {
			if (job != null) {
				boolean found = false;
				Iterator<JSONObject> it = queue.iterator();
				String tmp = job.toString();
				while (it.hasNext()) {
					JSONObject object = it.next();
					if (object != null && object.toString().compareTo(tmp) == 0) {
						found = true;
						break;
					}
				}
				if (!found) queue.offer(job);
			}
			// Notifies even when nothing was added, so a waiting sender re-checks orderQueue as
			// well.
			queue.notify();
		}
	}

	private class SendHandler implements Runnable {
		/**
		 * Kept in a field so destroy, called from another thread, can close a connection that is
		 * in progress.
		 */
		Socket sock = null;


		/**
		 * Returns true only when the client acknowledged the job. SocketException and
		 * DecodeException close the socket and retry with a new one, up to RETRY_MAX attempts.
		 * NoAckException fails at once without retrying.
		 */
		private boolean send(JSONObject job) {
			synchronized (sendBusy) {
				// compareAndSet(true, true) only tests whether another send holds the link; it
				// never changes the flag. Once the flag is free, this caller takes it, so
				// sends to one client run one at a time. sendCmd and sendCmdRxBinary use the same
				// gate.
				while (sendBusy.compareAndSet(true, true)) {
					try {
						sendBusy.wait();
					} catch (Exception e) {
						return false;
					}
				}
				sendBusy.set(true);
			}

			// Used only to report the elapsed time when a failure reaches the outer catch.
			long tstart = System.currentTimeMillis();
			InputStream is = null;
			OutputStream os = null;
			int counter = 0;
			try {
				while (counter < RETRY_MAX) {
					// A socket that has been closed can't reconnect, so each attempt builds a new
					// one.
					sock = new Socket();

					System.setProperty("http.keepAlive", "false");

					sock.setReceiveBufferSize(PrefManager.getNetworkBufferSize());
					sock.setSendBufferSize(PrefManager.getNetworkBufferSize());
					sock.setSoTimeout(PrefManager.getNetworkTimeout());

					// The network timeout limits the connect; the earlier setSoTimeout limits each
					// read.
					sock.connect(new InetSocketAddress(info.getAddress(), port), PrefManager.getNetworkTimeout());
					is = sock.getInputStream();
					os = sock.getOutputStream();

					try {
						if(info.isCompress()) {
							Utils.sendCompressJSON(sock, is, os, job);
						}
						else {
							Utils.sendJSON(sock, is, os, job);
						}
						log(info.getAddress() + " has ACK job:" + job.toString());
						if (job != null && job.has("ping")) {
							info.lastAction(ClientInfo.TYPE.PING, true, "ACK PING");
						} else {
							info.lastAction(ClientInfo.TYPE.TX, true, "ACK job:" + job.toString());
						}
						return true;
					} catch (SocketException e) {
						warning(info.getAddress() + "(" + counter + ") SocketException:" + e.getLocalizedMessage());
						if (sock != null) {
							try {
								if (is != null) is.close();
								if (os != null) os.close();
								sock.close();
								sock = null;
							} catch (Exception ex) {
							}
						}
					} catch (DecodeException e) {
						warning(info.getAddress() + "(" + counter + ") receiver decode error");
						if (sock != null) {
							try {
								if (is != null) is.close();
								if (os != null) os.close();
								sock.close();
								sock = null;
							} catch (Exception ex) {
							}
						}
					} catch (NoAckException e) {
						error(info.getAddress() + " NOT ACK job:" + job.toString());
						info.lastAction(ClientInfo.TYPE.TX, false, "NACK job:" + job.toString());
						// On a NACK, the network is reset if this side runs as a client or
						// RESET_NO_ACK is set.
						if (PrefManager.isClient() || DishManager.RESET_NO_ACK) {
							helper.resetNetwork();
							message("Request to Reset Network!");
						}
						return false;
					}
					// Only reached after a SocketException or DecodeException; a failing connect
					// is not retried, it goes to the outer catch and returns false.
					counter++;
				}
				info.lastAction(ClientInfo.TYPE.TX, false, "Already max retry, receiver decode error:" + job.toString());
			} catch (Exception e) {
				info.lastAction(ClientInfo.TYPE.TX, false, "Time taken (" + (System.currentTimeMillis() - tstart) + ");Has encounter " + e.getClass().toString() + ": " + e.getMessage());
				return false;
			} finally {
				// Runs on every return path, including the success return inside the loop.
				if (sock != null) {
					try {
						if (is != null) is.close();
						if (os != null) os.close();
						sock.close();
						sock = null;
					} catch (Exception ex) {
					}
				}
				// Frees the gate and wakes one waiting sender.
				synchronized (sendBusy) {
					sendBusy.set(false);
					sendBusy.notify();
				}
			}
			return false;
		}

		public void destroy() {
			try {
				if (sock != null) {
					sock.close();
					sock = null;
				}
				info.setTxHandler(null);
				info = null;
			} catch (Exception e) {
			}
		}

		@Override
		public void run() {
			JSONObject job;
			boolean status = true;
			int cnt = 1;
			try {
				message(info.getAddress() + " has started...");
				while ( !stop) {
					log("WorkerTxHandler(" + info.getAddress() + ") waiting for job...");
					try {
						info.setActive(false);
						synchronized (queue) {
							// After a failure, the retry happens only when addQueue or destory
							// notifies.
							if(!status && !stop) {
								queue.wait();
							}

							// getNext is called here only to test whether orderQueue has work; the
							// thread sleeps only when both sources are empty.
							if(!stop && ((orderQueue == null) || (orderQueue != null && orderQueue.getNext() == null)) && queue.isEmpty())
								queue.wait();

							if (stop) {
								return;
							}

							info.setActive(true);
							job = queue.peek();
							// Copies the head through its text so send works on its own object
							// outside the lock, while the original stays at the head until it is
							// acknowledged.
							if (job != null) job = new JSONObject(job.toString());
						}
						log("WorkerTxHandler(" + info.getAddress() + ") has received job " + cnt);
						cnt++;

						if (job != null) {
							boolean skip = false;
							// The server skips a ping while the last contact with this client was recent and successful
							if (!PrefManager.isClient() && job.has("ping")) {
								// Example: last success 5000 ms ago, no later error and a retry
								// interval of 30000, so the ping is skipped and counts as success.
								if (info.getTimeLastSuccess() > info.getTimeLastError() && System.currentTimeMillis() - info.getTimeLastSuccess() < PrefManager.getNetworkRetry()) {
									log("WorkerTxHandler(" + info.getAddress() + ") skip PING");
									skip = true;
								}
							}

							if (!skip) {
								status = send(job);
							} else {
								status = true;
							}
							if (status) {
								synchronized (queue) {
									// New jobs are added behind the head, so poll removes the job
									// that was just sent.
									queue.poll();
								}
							}
						} else {
							// An empty local queue counts as success, so orderQueue is still
							// drained.
							status = true;
						}

						if(orderQueue != null) {

							// On the server, orderQueue is held back while the client's menu
							// version is not positive.
							if(!PrefManager.isClient() && info.getMenuVer() <= 0)
								status = false;

							// Stops at the first failed send; that job stays current in orderQueue
							// for the next round.
							while(status && !stop) {
								job = orderQueue.getNext();
								if (job == null)
									break;

								status = send(job);
								if (status) {
									orderQueue.moveNext();
								}
							}
						}
						info.save();
					} catch (Exception e) {
						warning("Encountered " + e.getClass().toString() + ": " + e.getMessage());
						Log.e(TAG, "WorkerTxHandler has encountered " + e.getClass().toString() + ": " + e.getMessage());
						// Makes the next round wait for a notify before trying again.
						status = false;
					}
				}

				if(info != null)
					info.setActive(false);

				message("Shutdown");
			} catch (Exception e) {
				Log.e(TAG, "encountered fatal exception:" + e.getMessage(), e);
				error("Encountered fatal " + e.getClass().toString() + ": " + e.getMessage());
			}
		}
	}

	/**
	 * Sends out a command and receive a binary response.
	 *
	 * @param cmd         The command to send.
	 * @param buffer      The file to receive the response into.
	 * @param timeout     The number of milliseconds to wait for the response.
	 * @param onlistener  The event listener to fire.
	 * @return The result of the command.
	 */
	public File sendCmdRxBinary(JSONObject cmd, File buffer, int timeout, OnProgressListener onlistener) {

		// Same gate as send, so this exchange never overlaps a background send.
		synchronized (sendBusy) {
			while (sendBusy.compareAndSet(true, true)) {
				try {
					sendBusy.wait();
				} catch (Exception ex) {
					error("sendCmdRxBinary has encounter " + ex.getClass().toString() + ": " + ex.getMessage());
					return null;
				}
			}
			sendBusy.set(true);
		}

		InputStream is = null;
		OutputStream os = null;
		File rcv = null;
		Socket sock = null;
		try {
			sock = new Socket();

			// The caller's timeout applies to reads; connect still uses the network timeout.
			sock.setSoTimeout(timeout);
			System.setProperty("http.keepAlive", "false");
			sock.setReceiveBufferSize(PrefManager.getNetworkBufferSize());
			sock.setSendBufferSize(PrefManager.getNetworkBufferSize());
			sock.connect(new InetSocketAddress(info.getAddress(), port), PrefManager.getNetworkTimeout());

			is = sock.getInputStream();
			os = sock.getOutputStream();

			Utils.sendCompressBinaryCmd(sock, is, os, cmd);

			// Each read returns one byte as 0..255, or -1 at end of stream.
			int tag = is.read();
			int chk = is.read();

			// The tag byte is followed by its bitwise complement
			if ((tag & 0xff) != (byte) ((~((byte) chk)) & 0xff))
				throw new IOException("Invalid tag:" + tag + "," + chk);

			// Tag 51 is the only accepted reply here; its check byte must be 204, since ~(byte)204
			// is 51.
			if (tag == 51) {
				// Writes the length-prefixed body into buffer, reporting progress to onlistener,
				// and returns the received file.
				rcv = Utils.readLengthBodyBinary(sock, is, buffer, onlistener);
			} else
				throw new IOException("Unknown tag:" + tag);

			info.lastAction(ClientInfo.TYPE.TX, true, "Completed sendCmd job:" + cmd.toString());

		} catch (Exception e) {
			// Any failure, including a bad or unknown tag, makes the method return null.
			DishManager.eventError(TAG, "sendCmdRxBinary (" + info.getAddress() + ") has encounter " + e.getClass().toString() + ": " + e.getMessage());
			rcv = null;
			info.lastAction(ClientInfo.TYPE.TX, false, "sendCmdRxBinary has encounter " + e.getClass().toString() + ": " + e.getMessage());
		} finally {

			if (sock != null) {
				try {
					if (is != null) is.close();
					if (os != null) os.close();
					sock.close();
					sock = null;
				} catch (Exception ex) {
				}
			}

			synchronized (sendBusy) {
				sendBusy.set(false);
				sendBusy.notify();
			}
			info.save();
		}
		return rcv;
	}

	/**
	 * Sends out a command and receive a JSON response.
	 *
	 * @param cmd     The command to send.
	 * @param timeout The number of milliseconds to wait for the response.
	 * @return The result of the command.
	 */
	public JSONObject sendCmd(JSONObject cmd, int timeout) {

		synchronized (sendBusy) {
			while (sendBusy.compareAndSet(true, true)) {
				try {
					sendBusy.wait();
				} catch (Exception ex) {
					Log.e(TAG, "sendBusy can't wait:" + ex.getMessage(), ex);
					warning("sendCmd has encounter " + ex.getClass().toString() + ": " + ex.getMessage());
					return null;
				}
			}
			sendBusy.set(true);
		}

		int tries = 0;
		try {
			while (tries < RETRY_MAX) {
				InputStream is = null;
				OutputStream os = null;
				JSONObject rcv = null;
				Socket sock = null;
				try {
					sock = new Socket();
					System.setProperty("http.keepAlive", "false");
					sock.setReceiveBufferSize(PrefManager.getNetworkBufferSize());
					sock.setSendBufferSize(PrefManager.getNetworkBufferSize());
					sock.setSoTimeout(timeout);
					sock.connect(new InetSocketAddress(info.getAddress(), port), PrefManager.getNetworkTimeout());
					is = sock.getInputStream();
					os = sock.getOutputStream();

					// info.isCompress chooses how the request is sent; the reply's tag decides how
					// it is decoded.
					if (info.isCompress()) {
						Utils.sendCompressCmd(sock, is, os, cmd);
					} else {
						Utils.sendCmd(sock, is, os, cmd);
					}

					int tag = is.read();
					int chk = is.read();

					// The tag byte is followed by its bitwise complement
					if ((tag & 0xff) != (byte) ((~((byte) chk)) & 0xff))
						throw new IOException("Invalid tag:" + tag + "," + chk);


					byte[] data;
					// Tag 59 is a compressed body and needs check byte 196, since ~(byte)196 is
					// 59; tag 51 is a plain UTF-8 body.
					if (tag == 59) {
						data = Utils.readLengthBodyCmd(sock, is, os);
						String str = Utils.decompress(data);
						rcv = new JSONObject(str);
					} else if (tag == 51) {
						data = Utils.readLengthBodyCmd(sock, is, os);
						String str = new String(data, "UTF-8");
						rcv = new JSONObject(str);
					} else  {
						throw new IOException("Unknown tag:" + tag);
					}

					if (cmd != null && cmd.has("ping")) {
						info.lastAction(ClientInfo.TYPE.PING, true, "Completed Ping");
					} else {
						info.lastAction(ClientInfo.TYPE.TX, true, "Completed sendCmd job:" + cmd.toString());
					}
					return rcv;
				} catch (JSONException e) {
					Log.e(TAG, "WorkerTxHandler sendCmd(" + info.getAddress() + ") has encounter JSONException: " + e.getMessage(), e);
					if (tries >= RETRY_MAX)
						info.lastAction(ClientInfo.TYPE.TX, false, "sendCmd(" + tries + ") has encounter JSONException: " + e.getMessage());
					else
						warning("sendCmd(" + tries + ") has encounter JSONException: " + e.getMessage());
				} catch (Exception e) {
					Log.e(TAG, "WorkerTxHandler sendCmd(" + info.getAddress() + ") has encounter " + e.getClass().toString() + ": " + e.getMessage(), e);
					info.lastAction(ClientInfo.TYPE.TX, false, "sendCmd(" + tries + ") has encounter " + e.getClass().toString() + ": " + e.getMessage());
					// Ends the retry loop, because the increment below makes tries exceed the loop
					// bound.
					tries = RETRY_MAX;
				} finally {
					if (sock != null) {
						try {
							if (is != null) is.close();
							if (os != null) os.close();
							sock.close();
							sock = null;
						} catch (Exception e2) {
						}
					}
				}
				tries++;
			}
		} finally {
			synchronized (sendBusy) {
				sendBusy.set(false);
				sendBusy.notify();
			}
			// info is cleared by SendHandler.destroy, so a command still running during shutdown
			// may find it null.
			if(info != null)
				info.save();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("; IP Address: " + info.getAddress());
		sb.append("; DeviceId: " + info.getDeviceId());
		if (info.getTimeLastSuccess() > info.getTimeLastError()) {
			sb.append("; Status: Connecting");
		} else {
			sb.append("; Status: Error");
		}
		sb.append("; Lastest Msg: " + info.getLastMsg());
		sb.append("; Success Count: " + info.getCountSuccess());
		sb.append("; Error Count: " + info.getCountError());
		sb.append("; Tx: " + info.getTxCount());
		sb.append("; Rx: " + info.getRxCount());
		synchronized (queue) {
			sb.append("; Tx Queue: " + queue.size());
		}
		return sb.toString();

	}

}
