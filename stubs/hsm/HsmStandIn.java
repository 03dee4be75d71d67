// HSM stand-in for the tests and the README's example; no HSM can be had here. Not an HSM: it keeps
// no LMK, so a key said to be under the LMK (zmk, zpk_lmk, pvk, swZPK, the ZPK and TAK of requests) is
// taken as the clear single-DES key, 16 hex digits; a config for it has zmk equal to cZMK.
// It computes each answer from what it is sent: IA, BK, EA, DU, CC and M8, framed as HSMSocket does.
// Run without a build: java stubs/hsm/HsmStandIn.java PORT   (port 0: any free port; prints the port)

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class HsmStandIn {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println(server.getLocalPort());
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	// two-byte big-endian length, then the ASCII message; the reply in one write; until the client closes
	private static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] request = new byte[in.readUnsignedShort()];
				in.readFully(request);
				byte[] reply = answer(new String(request, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
				byte[] frame = new byte[reply.length + 2];
				frame[0] = (byte) (reply.length >> 8);
				frame[1] = (byte) reply.length;
				System.arraycopy(reply, 0, frame, 2, reply.length);
				out.write(frame);
				out.flush();
			}
		} catch (EOFException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// header(28), command(2), fields -> header, command with its second letter moved on, error code(2), data
	static String answer(String message) {
		String reply = message.substring(0, 29) + (char) (message.charAt(29) + 1);
		String f = message.substring(30);
		try {
			switch (message.substring(28, 30)) {
			case "IA": {
				byte[] key = new byte[8];
				new SecureRandom().nextBytes(key);
				String zpk = HEX.formatHex(key);
				return reply + "00" + des(Cipher.ENCRYPT_MODE, f.substring(0, 16), zpk) + zpk;
			}
			case "BK": {
				String pin = pinOf(f.substring(3, 19), f.substring(35, 51), f.substring(51, 53), f.substring(55, 67));
				if (pin == null)
					return reply + "20";
				return reply + "00" + offsetOf(pin, f.substring(19, 35), f.substring(55, 67), f.substring(67, 83), f.substring(83, 95));
			}
			case "EA": {
				String pin = pinOf(f.substring(0, 16), f.substring(34, 50), f.substring(50, 52), f.substring(54, 66));
				if (pin == null)
					return reply + "20";
				String offset = offsetOf(pin, f.substring(16, 32), f.substring(54, 66), f.substring(66, 82), f.substring(82, 94));
				return reply + (offset.equals(pad(f.substring(94).replace("F", ""))) ? "00" : "01");
			}
			case "DU": {
				String zpk = f.substring(3, 19), format = f.substring(51, 53), account = f.substring(55, 67);
				String pvk = f.substring(19, 35), table = f.substring(67, 83), pvd = f.substring(83, 95);
				String pin = pinOf(zpk, f.substring(35, 51), format, account);
				String newPin = pinOf(zpk, f.substring(f.length() - 16), format, account);
				if (pin == null || newPin == null)
					return reply + "20";
				String offset = f.substring(95, f.length() - 16).replace("F", "");
				if (!offsetOf(pin, pvk, account, table, pvd).equals(pad(offset)))
					return reply + "01";
				return reply + "00" + offsetOf(newPin, pvk, account, table, pvd);
			}
			case "CC": {
				String account = f.substring(54, 66), format = f.substring(52, 54);
				String pin = pinOf(f.substring(0, 16), f.substring(34, 50), f.substring(50, 52), account);
				if (pin == null)
					return reply + "20";
				return reply + "00" + String.format("%02d", pin.length()) + blockOf(f.substring(16, 32), pin, format, account) + format;
			}
			case "M8": {
				int length = Integer.parseInt(f.substring(24, 28), 16);
				String mac = f.substring(28 + length);
				byte[] data = f.substring(28, 28 + length).getBytes(StandardCharsets.US_ASCII);
				Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(f.substring(8, 24)), "DES"), new IvParameterSpec(new byte[8]));
				byte[] chain = cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
				String cbcMac = HEX.formatHex(chain, chain.length - 8, chain.length);
				return reply + (!mac.isEmpty() && cbcMac.startsWith(mac.toUpperCase()) ? "00" : "01");
			}
			default:
				return reply + "99";
			}
		} catch (Exception e) {
			return reply + "15";
		}
	}

	private static String des(int mode, String key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(HEX.parseHex(key), "DES"));
		return HEX.formatHex(cipher.doFinal(HEX.parseHex(data)));
	}

	private static String xor(String a, String b) {
		return String.format("%016X", Long.parseUnsignedLong(a, 16) ^ Long.parseUnsignedLong(b, 16));
	}

	private static String pad(String digits) {
		return String.format("%-12s", digits).replace(' ', 'F');
	}

	// format 03: the digits, then F; format 01 (ISO 9564 format 0): 0, length, digits, F, XOR 0000 and the account
	private static String pinOf(String key, String block, String format, String account) throws Exception {
		String clear = des(Cipher.DECRYPT_MODE, key, block);
		if (format.equals("01")) {
			clear = xor(clear, "0000" + account);
			if (clear.charAt(0) != '0')
				return null;
			String pin = clear.substring(2).replaceAll("F+$", "");
			return pin.length() == Character.digit(clear.charAt(1), 16) && pin.matches("\\d{4,12}") ? pin : null;
		}
		String pin = clear.replaceAll("F+$", "");
		return format.equals("03") && pin.matches("\\d{4,12}") ? pin : null;
	}

	private static String blockOf(String key, String pin, String format, String account) throws Exception {
		if (format.equals("01"))
			return des(Cipher.ENCRYPT_MODE, key, xor(String.format("0%X%-14s", pin.length(), pin).replace(' ', 'F'), "0000" + account));
		return des(Cipher.ENCRYPT_MODE, key, String.format("%-16s", pin).replace(' ', 'F'));
	}

	// IBM 3624: the PVD with N as the account's last 5 digits, under the PVK, decimalized; the offset is
	// the PIN less that natural PIN, digit by digit, mod 10; padded with F to 12
	private static String offsetOf(String pin, String pvk, String account, String table, String pvd) throws Exception {
		String validation = des(Cipher.ENCRYPT_MODE, pvk, pvd.replace("N", account.substring(7)));
		StringBuilder offset = new StringBuilder();
		for (int i = 0; i < pin.length(); i++) {
			int natural = table.charAt(Character.digit(validation.charAt(i), 16)) - '0';
			offset.append((pin.charAt(i) - '0' - natural + 10) % 10);
		}
		return pad(offset.toString());
	}
}
