/*
 * Builds a framed request for a payment terminal reached over TCP, sends it on a new socket and
 * parses the framed reply into a response code and a list of field records. A caller fills a
 * MessageTransmit with a function code and fields, passes it to setTransmit, then calls execute.
 * Building the frame through getTxMessage stamps a new ECN on the instance, and read then requires
 * the reply to echo that same ECN. Caught failures are recorded as response codes, with the FZ
 * codes set locally, and getResponseMsg, isSuccess, onSuccess and onFail turn that code into text
 * and dialogs. Lengths inside frames are packed BCD, converted by DecToBCDArray and BCDtoLong.
 */
package com.peldetia.android.cafe.payment.NetsTerminal.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.peldetia.android.R;
import com.peldetia.android.cafe.helper.MessageDialogBuilder;
import com.peldetia.android.cafe.payment.EftposTerminal.TlvBox;
import com.peldetia.android.cafe.payment.NetsTerminal.AsyncNetsTerminal;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetsPos {

    /**
	 * The tag use for logging
	 * 
	 */
	public static final String TAG = "NetsPos";

    /**
     * Read timeout applied to the socket through getTimeout; a read blocked past it raises an
     * IOException that read reports as FZ03.
     */
    static final int TIMEOUT = 60*1000; //1 minute communication timeout
    /**
     * Limit for the TCP connect alone; a failed connect ends in execute's IOException branch as
     * FZ06.
     */
    static final int INITIAL_TIMEOUT = 3*1000; //3 seconds connect timeout

    /**
     * Request set by setTransmit; getTxMessage returns null while it is unset.
     */
    MessageTransmit txMsg;
	/**
	 * Replaced on each execute; while it is null, getResponseMsg reports the command as not
	 * executed.
	 */
	public MessageResponse response = null;
    /**
     * Closes the header and follows every field, both when sending and when parsing.
     */
    public static byte SEPARATOR = 0x1C; // Field separator
    public static String RFU = "0";
    /**
     * Two characters written at header offsets 14 and 15.
     */
    public static String VERSION_CODE = "01";

    /**
     * Twelve characters down to the second, so two requests built within the same second get the
     * same ECN.
     */
    static SimpleDateFormat ECNFormat = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Echo number of the last built frame; set by getTransmitMsg and compared with the first 12
     * bytes of the reply in read, so a frame must be built before a reply is read.
     */
    String ECN;

    /**
     * Parsed reply: function and response codes from the reply header plus the fields that
     * followed.
     */
    public class MessageResponse {
        String responseCode = "";
        String functionCode = "";
        NetsPos command = null;

        /**
         * Kept in decoding order; duplicate codes are all kept and findData returns the first.
         */
        List<MessageData> response = new ArrayList<MessageData>();

        public MessageResponse(NetsPos command) {
            this.command = command;
        }

        public String getResponseCode() {
            return responseCode;
        }

        /**
         * Decodes a reply body from start up to len, where the caller passes len with the check
         * byte already removed. Layout from start: 2-byte function code, 2-byte response code, one
         * RFU byte, one separator, then fields of 2-byte code, 2-byte BCD length, data and a
         * trailing separator. Decoding stops at the first field whose length runs past len,
         * keeping the fields before it.
         */
        public void setResponse(byte[] packet, int start, int len) {

            // Clamps len so no read goes past the array.
            if (len > packet.length)
                len = packet.length;
            // Too short for both codes, so they stay empty, which getResponseMsg reports as no
            // response.
            if (start < 0 || start + 4 > len)
                return;

            this.functionCode = getString(packet, start, 2);
            start += 2;
            this.responseCode = getString(packet, start, 2);
            start += 2;
            // The RFU and separator bytes are skipped without checking their values.
            start++; //ignore RFU
            start++; // ignore separator

            // A field needs at least its 2-byte code and 2-byte length; with 3 bytes left the loop
            // ends.
            while (start + 4 <= len) {
                MessageData data = new MessageData();
                data.fieldCode = getString(packet, start, 2);
                start += 2;
                byte[] hex = new byte[2];
                hex[0] = packet[start++];
                hex[1] = packet[start++];
                // Packed BCD: bytes 0x00 0x04 give a length of 4.
                int datalen = (int) BCDtoLong(hex);
                if (datalen < 0 || datalen > len - start)
                    break;
                data.data = getString(packet, start, datalen);
                start += datalen;
                // Skips the separator without checking it; the next round's bounds test stops a
                // body that ends here.
                start++;

                response.add(data);
            }
        }

        /**
         * Linear search returning the data of the first field whose code equals key, or null when
         * none does; key must be non-null since compareTo is called on it.
         */
        public String findData(String key) {
            for (MessageData rsp : response) {
                if (key.compareTo(rsp.fieldCode) == 0)
                    return rsp.data;
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Function Code: " + functionCode);
            builder.append("\nResponse Code: " + responseCode);
            for (MessageData rsp : response) {
                builder.append("\n   " + rsp.fieldCode + ": " + rsp.data);
            }
            return builder.toString();
        }
    }

    /**
     * Does nothing when isDialog is false; otherwise shows the parsed response in a dialog whose
     * OK button finishes the activity. response must be set, since its toString is called.
     */
    public void onSuccess(final Activity activity, boolean isDialog) {
        if (isDialog) {
            MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(activity);
            messageDialogBuilder
                    .setMessageTitle("NETS Terminal Success")
                    .setMessageMessage2(response.toString())
                    .setPositiveText(activity.getString(R.string.button_ok))
                    .setNegativeText(null)
                    .setNeutralText(null)
                    .addMessageDialogListener(messageDialogBuilder.new MessageDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).create().show();
        }
    }

    /**
     * Does nothing when isDialog is false; otherwise shows message with OK, which finishes the
     * activity, and Retry. The retry handlers run a clone of callTerminal rather than callTerminal
     * itself, passing 0 from the neutral button and 2 from the negative one.
     */
    public void onFail(final AsyncNetsTerminal callTerminal, final Activity activity, boolean isDialog, String message) {
        if(isDialog) {
            MessageDialogBuilder messageDialogBuilder = new MessageDialogBuilder(activity);
            messageDialogBuilder
                    .setMessageTitle("NETS Terminal Error")
                    .setMessageMessage2(message)
                    .setPositiveText(activity.getString(R.string.button_ok))
                    .setNeutralText("Retry")
                    .addMessageDialogListener(messageDialogBuilder.new MessageDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                            callTerminal.clone().execute(new Integer[]{2});
                        }

                        @Override
                        public void onNeutralClick(DialogInterface dialog, int which) {
                            callTerminal.clone().execute(new Integer[]{0});
                        }
                    }).create().show();
        }
    }

    /**
     * True only when getResponseMsg yields an empty string, which among the mapped codes means
     * "00" or "IX"; unknown codes, an empty code and a missing response all give non-empty text.
     */
    public boolean isSuccess() {
        if (TextUtils.isEmpty(this.getResponseMsg()))
            return true;
        else
            return false;
    }


    /**
     * Maps a response code to the text shown to the user; an empty text is what isSuccess treats
     * as success.
     */
    static Map<String, String> responseCodeMap = new HashMap<String, String>() {
        {
            put("00", "");
            put("IX", "");
            put("01", "[01] Requested function is not available.  Please contact WelneTia.");
            put("02", "[02] NETS Terminal is not activated. Please contact NETS.");
            put("03", "[03] NETS Terminal is not connected or faulty. Please contact NETS");
            put("04", "[04] NETS Terminal is not connected or faulty. Please contact NETS");
            put("05", "[05] Requested function is not loaded. Please contact WelneTia");
            put("20", "[20] Protocol Error (missing field). Please contact WelneTia");
            put("51", "[51] Protocol Error (host declined). Please contact WelneTia");
            put("C0", "[C0] Unable to detect or read card. Please check if the card is inserted, tapped or swiped correctly.");
            put("C1", "[C1] Invalid Card. Please make sure the card is valid.");
            put("HS", "[HS] NETS Terminal encountered connection problem. Please check if the Terminal is connected to INTERNET.");
            put("LR", "[LR] Logon is required. Perform logon function from POS.");
            put("TO", "[TO] Timeout occurred during authorization request to NETS. Please contact NETS.");
            put("Z0", "[Z0] Error occurred during authorization request to NETS. Please contact NETS.");
            put("Z1", "[Z1] Please select the type of credit card.");
            put("SF", "[SF] Please perform settlement for all acquires before proceed");

            // Codes this class sets itself: FZ01 short reply, FZ02 out of memory, FZ03 IOException
            // while reading, FZ04 stream ended early, FZ05 other exception in execute, FZ06
            // IOException in execute, FZ07 echo mismatch, FZ08 check byte mismatch.
            put("FZ01", "[FZ01] Protocol Error (missing field). Please contact WelneTia");
            put("FZ02", "[FZ02] Out Of Memory Error. Please contact WelneTia");
            put("FZ03", "[FZ03] Timeout Error. Please try again.");
            put("FZ04", "[FZ04] Protocol Error. Please try again.");
            put("FZ05", "[FZ05] Protocol Error (unknown). Please try again.");
            put("FZ06", "[FZ06] NETS Terminal is not connected or faulty. Please contact WelneTia");
            put("FZ07", "[FZ07] Protocol Error (ECN Error). Please contact WelneTia");
            put("FZ08", "[FZ08] Protocol Error (CRC Error). Please contact WelneTia");
        }
    };

    /**
     * Never returns null: each branch assigns a non-null string and every map value is non-null.
     * Unlisted codes get a generic text with the code in brackets, so "Q9" gives "[Q9] Unknown
     * Error. Please contact WelneTia.".
     */
    public String getResponseMsg() {
        String msg = null;
        if (this.response == null) {
            msg = "The command has not been executed";
        } else if (TextUtils.isEmpty(this.response.responseCode)) {
            msg = "No respond from the Terminal.";
        } else if (NetsPos.responseCodeMap.containsKey(this.response.responseCode) == true) {
            msg= NetsPos.responseCodeMap.get(this.response.responseCode);
        } else {
            msg = "[" + this.response.responseCode + "] Unknown Error. Please contact WelneTia.";
        }
        return msg;
    }

    /**
     * Sends one request and waits for one reply on a new socket that is closed on every path;
     * returns the parsed reply or, on failure, a response carrying an FZ code. callTerminal only
     * receives status text.
     */
    public MessageResponse execute(final AsyncNetsTerminal callTerminal, String ip, int port) {
        // Created first so the catch blocks have a response to write their FZ code into, even when
        // the failure comes before the reply is read.
        this.response = new MessageResponse(this);

        Socket socket = new Socket();
		try {
			if(PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, "Socket (" + ip + "#" + port + ") " + commandName() + "...");
			}

            // Building the frame here also sets ECN, which read checks the reply against.
            byte[] data = getTxMessage();
            callTerminal.publishStatus("Send " + commandName() + "...");
			// Set before connecting so it already governs every read on the stream.
			socket.setSoTimeout(this.getTimeout());
			socket.connect(new InetSocketAddress(ip, port), INITIAL_TIMEOUT);


			InputStream input = socket.getInputStream();
			OutputStream output = socket.getOutputStream();



			if(PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, "Tx: " + TlvBox.bytesToHex(data));
            }
            Log.d(TAG, "Tx: " + TlvBox.bytesToHex(data));
            output.write(data);
            callTerminal.publishStatus("Waiting " + commandName() + "...");

            output.flush();
			// read handles its own IOExceptions, timeouts included, as FZ03, so the FZ06 branch
			// below covers failures outside reading, such as connect and write.
			this.response = this.read(input);
			input.close();
			
			output.flush();
			output.close();
		} catch (IOException ex) {
            this.response.responseCode = "FZ06";
			DishManager.eventError(TAG, "Encountered IOException: " + ex.getMessage());
		} catch (Exception ex) {
            // The code lands on the response created at the start of this method, since the
            // assignment from read did not complete.
            this.response.responseCode = "FZ05";
			DishManager.eventError(TAG, "Encountered " + ex.getClass().toString() + ": " + ex.getMessage());
		} finally {
			try {
				socket.close();
				if(PrefManager.isDebug()) {
                    DishManager.eventInfo(TAG, "Socket closed.");
				}
            } catch (Exception ex) {
				DishManager.eventError(TAG, "Encountered " + ex.getClass().toString() + ": " + ex.getMessage());
			}
		}
        return response;
	}

    private String generateECN() {
        String ecn = ECNFormat.format(new Date(System.currentTimeMillis()));
        return ecn;
    }

    /**
     * Stores the request; it becomes bytes only when execute calls getTxMessage.
     */
    public void setTransmit(MessageTransmit tx) {
        txMsg = tx;
    }


    /**
     * Each call generates a new ECN, so calling it outside execute changes the number the next
     * read expects.
     */
    public byte[] getTxMessage() {
        if (this.txMsg != null) {
            return this.txMsg.getTransmitMsg();
        }
        return null;
    }




    /**
     * Reads one framed reply: a 2-byte BCD length, then exactly that many bytes, the last being a
     * check byte over the rest. Length, check byte and 12-byte echo number are checked in that
     * order, each failure returning early with its FZ code; the body is then decoded from offset
     * 12.
     */
    public MessageResponse read(InputStream input) throws IOException {
        MessageResponse rsp = new MessageResponse(this);
        byte[] d = new byte[2];
        try {
		// Length prefix; bytes 0x00 0x36 give 36.
		input.read(d);
		int len = (int) BCDtoLong(d);
        if(PrefManager.isDebug()) {
            DishManager.eventInfo(TAG, "Rx (Length): " + TlvBox.bytesToHex(d));
        }

            // A very large decoded length can make this allocation throw OutOfMemoryError,
            // reported as FZ02.
            byte[] buffer = new byte[len];
            int buflen = len;
            int offset = 0;

            // Loops because one read may return fewer bytes than asked; buflen counts what is
            // still missing.
            do {
                int l = input.read(buffer, offset, buflen);
                // A negative count means the stream ended before the full body arrived.
                if (l < 0) {
					DishManager.eventError(TAG,	"Encountered Protocol Error, the connection is broken.");
                    rsp.responseCode = "FZ04";
                    return rsp;
                }
                offset += l;
                buflen -= l;
            } while (buflen > 0);

            //READ COMPLETE
            if(PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, "Rx (data 1): " + TlvBox.bytesToHex(d));
            }
            // 13 is the 12-byte echo number plus the check byte.
            if (len < 13) {
				DishManager.eventWarning(TAG, "Respond length is less then 13.");
                rsp.responseCode = "FZ01";
                return rsp;
            }

            // From here len counts the body without the check byte, and buffer[len] is the check
            // byte itself.
            len--; // ignore CRC

            // The check byte must equal Crc.calc over every byte before it, matching how
            // getTransmitMsg builds it.
            if (Crc.calc(buffer, len) != buffer[len]) {
				DishManager.eventWarning(TAG, "CRC ERROR");
                rsp.responseCode = "FZ08";
                return rsp;
            }

            //CHECK ECN
            byte[] ecn = this.ECN.getBytes();
            // The reply must begin with the 12 characters of the ECN just sent; if no frame was
            // built, ECN is null and the exception reaches execute's general handler as FZ05.
            for (int i=0;i<12;i++) {
                if (ecn[i] != buffer[i]) {
					DishManager.eventWarning(TAG, "ECN ERROR");
                    rsp.responseCode = "FZ07";
                    return rsp;
                }
            }

            // Decoding starts right after the echo number and stops before the check byte.
            rsp.setResponse(buffer, 12, len);
            Log.d(TAG, "Rx: " + TlvBox.bytesToHex(buffer));

            if(PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, "Rx (data 2): " + TlvBox.bytesToHex(buffer));
            }
            if(PrefManager.isDebug()) {
                DishManager.eventInfo(TAG, rsp.toString());
            }
        } catch (java.lang.OutOfMemoryError ex) {
            rsp.responseCode = "FZ02";
			DishManager.eventError(TAG, "Encountered OutOfMemoryError: " + ex.getMessage());
        } catch (java.io.IOException e) {
            rsp.responseCode = "FZ03";
			DishManager.eventError(TAG, "Encountered IOException: " + e.getMessage());
        }
        return rsp;
	}

	/**
	 * One field in either direction: a 2-character code and its text value.
	 */
	public class MessageData {
		String fieldCode;
		String data;

		/**
		 * Encodes code, 2-byte BCD length of the text, the text and a separator; code "40" with
		 * "1234" gives "40", 0x00 0x04, "1234", 0x1C, nine bytes.
		 */
		byte[] getData() {
			int dlen = 2 + 2 + data.length() + 1;
			byte[] fullData = new byte[dlen];

			byte[] field = fieldCode.getBytes();
			System.arraycopy(field, 0, fullData, 0, field.length);
			int offset = field.length;

            // One-byte results, lengths below 100, go behind a zero byte; an empty text gives an
            // empty array, written as 0x00 0x00.
            byte[] hex = DecToBCDArray(data.length());
			if (hex.length > 1) {
				fullData[offset++] = hex[0];
				fullData[offset++] = hex[1];
			} else {
				fullData[offset++] = 0;
				fullData[offset++] = hex.length > 0 ? hex[0] : 0;
			}
			byte[] pdata = data.getBytes();
			System.arraycopy(pdata, 0, fullData, offset, pdata.length);
			offset += pdata.length;

			fullData[offset++] = SEPARATOR;

			return fullData;
		}

		/**
		 * Same size getData produces, used by getMessage to size its buffer before copying.
		 */
		int getDataLen() {
			return 2 + 2 + data.length() + 1;
		}
	}

	/**
	 * Outgoing request: a function code plus fields in the order they were added.
	 */
	public class MessageTransmit {
		List<MessageData> transmit = new ArrayList<MessageData>();
		String functionCode;

		public MessageTransmit(String functionCode) {
			this.functionCode = functionCode;
		}

		/**
		 * The same code may be added more than once; all copies are sent.
		 */
		public void addMessage(String fieldCode, String data) {
            MessageData message = new MessageData();
            message.fieldCode = fieldCode;
            message.data = data;
            transmit.add(message);
		}

        /**
         * Concatenates the encoded fields; returns null when there are none, which getTransmitMsg
         * treats as a header-only frame.
         */
        private byte[] getMessage() {
            int msglen = 0;
            for (MessageData message : transmit) {
                msglen += message.getDataLen();
            }
            byte[] msg = null;
            if (msglen > 0) {
                msg = new byte[msglen];
                int offset = 0;

                for (MessageData message : transmit) {
                    byte[] data = message.getData();
                    System.arraycopy(data, 0, msg, offset, data.length);
                    offset += data.length;
                }
            }
            return msg;
        }


		public byte[] getTransmitMsg() {
            //GET HEADER
            byte[] header = new byte[12 + 2 + 2 + 1 + 1];
            // Header bytes 0 to 11 hold the ECN, 12 and 13 the function code, 14 and 15 the
            // version, 16 the character '0' and 17 the separator.
            ECN = generateECN();
            byte[] trx = ECN.getBytes();
            System.arraycopy(trx, 0, header, 0, trx.length);
            byte[] fn = functionCode.getBytes();
            System.arraycopy(fn, 0, header, 12, fn.length);
            byte[] version = VERSION_CODE.getBytes();
            System.arraycopy(version, 0, header, 14, version.length);
            header[16] = 0x30;
            header[17] = SEPARATOR;


            //GET MESSAGE
            byte[] msg = null;
            if (this.transmit != null)
                msg = this.getMessage();

			int dlen = header.length;
			if (msg != null && msg.length > 0)
				dlen += msg.length;
            byte[] data = new byte[dlen];

			//BINDING HEADER AND MESSAGE
            System.arraycopy(header, 0, data, 0, header.length);
			if (msg != null && msg.length > 0)
				System.arraycopy(msg, 0, data, header.length, msg.length);


            // The check byte covers header and fields but not the length prefix.
            byte xor = Crc.calc(data, dlen);
            byte[] wrapdata = new byte[2 + 1 + dlen];

            // The prefix counts the body plus the check byte. With one field of 12 characters,
            // dlen is 18 + 17 = 35, so 36 is written as 0x00 0x36 and the whole frame is 38 bytes.
            byte[] hex = DecToBCDArray(dlen + 1);
            if (hex.length > 1) {
                wrapdata[0] = hex[0];
                wrapdata[1] = hex[1];
            } else {
                wrapdata[0] = 0;
                wrapdata[1] = hex[0];
            }
            // Body follows the 2-byte prefix; the last slot receives the check byte.
            System.arraycopy(data, 0, wrapdata, 2, dlen);
            wrapdata[wrapdata.length-1] = xor;


			return wrapdata;
		}
	}

    /**
     * Packs a non-negative number into BCD, two digits per byte, most significant first, with an
     * odd digit count leaving a leading one-digit byte. For 123, digits 3 and 2 fill byte 0 as
     * 0x23, digit 1 fills byte 1 as 0x01, and the swap gives 0x01 0x23. Zero has no digits and
     * yields an empty array.
     */
    public static byte[] DecToBCDArray(long num) {
        int digits = 0;

        long temp = num;
        while (temp != 0) {
            digits++;
            temp /= 10;
        }

        // Rounds up: 3 digits need 2 bytes.
        int byteLen = digits % 2 == 0 ? digits / 2 : (digits + 1) / 2;
        boolean isOdd = digits % 2 != 0;

        byte bcd[] = new byte[byteLen];

        // Digits come from the least significant end, so bytes fill in reverse and are flipped by
        // the loop below.
        for (int i = 0; i < digits; i++) {
            byte tmp = (byte) (num % 10);

            if (i == digits - 1 && isOdd){
                bcd[i / 2] = tmp;
            } else if (i % 2 == 0){
                bcd[i / 2] = tmp;
            } else {
                byte highNibble = (byte) (tmp << 4);
                byte packedByte = (byte) (highNibble | bcd[i / 2]);
                bcd[i / 2] = packedByte;
            }

            num /= 10;
        }

        // Swapping only the first half reverses the array; a middle byte stays in place.
        for (int i = 0; i < byteLen / 2; i++) {

            byte tmp = bcd[i];
            bcd[i] = bcd[byteLen - i - 1];
            bcd[byteLen - i - 1] = tmp;
        }
        return bcd;
    }

    /**
     * Decodes len bytes from start with the platform default charset and trims surrounding
     * whitespace, so a space-padded code compares equal to its short form.
     */
    String getString(byte[] p, int start, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(p, start, copy, 0, len);
        return new String(copy).trim();
    }

    byte[] putString(String s, byte[] p, int start) {
        byte[] copy = s.getBytes();
        System.arraycopy(copy, 0, p, start, s.length());
        return p;
    }

    /**
     * Writes each nibble as its decimal value, so 0x23 gives "23".
     */
    public static String BCDtoString(byte bcd) {
        StringBuffer sb = new StringBuffer();
        byte high = (byte) (bcd & 0xf0);
        byte var = (byte) ((high >>> 4) & 0x0f);
        sb.append(var);
        byte low = (byte) (bcd & 0x0f);
        sb.append(low);
        return sb.toString();
    }

    /**
     * Joins the nibble digits and parses them as one decimal number: 0x01 0x23 gives "0123", then
     * 123.
     */
    public static long BCDtoLong(byte[] datas) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < datas.length; ++i) {
            sb.append(BCDtoString(datas[i]));
        }
        return Long.parseLong(sb.toString());
    }


    /**
     * Label used in status text and debug logs; public and overridable like getTimeout.
     */
    public String commandName() { return "NETS Command"; }

    public int getTimeout() { return TIMEOUT; }

}
