/*
 * Stand-in for a DeLite Bluetooth LE bulb, built on Robolectric's Bluetooth shadows. It is no part
 * of the app: it answers the app's scan, GATT connection, reads and frames as a bulb would, and
 * keeps its own state (name, colour, brightness, nfc, rules, timer, the firmware it took).
 * Frames on 0xFFF3 and answers on 0xFFF4 are 0x0f, length, command, 0, data, checksum, 0xff, 0xff
 * (length + 4 bytes, checksum 1 plus the bytes from the command on), in pieces of up to 20 bytes.
 * A firmware image it takes starts with its version, major and minor as two hex digits each.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class Bulb {
	private final String address;
	private final byte[] version = new byte[13];
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private ByteArrayOutputStream upgrade;
	private int upgradeSum;

	public volatile String name;
	public volatile int color = Color.WHITE, brightness = 200, nfc;
	public volatile byte[] rules = new byte[150];
	/** State byte, then second, minute, hour, day, month, year high and low byte of the end time. */
	public volatile byte[] timer = new byte[8];
	public volatile byte[] firmware;
	/** Every whole frame taken, in order; a frame with a wrong checksum or ending is dropped. */
	public final List<byte[]> frames = new CopyOnWriteArrayList<>();

	/** A bulb advertising name at address, with firmware major.minor and a serial from its address. */
	public Bulb(String name, String address, int major, int minor) {
		this.name = name;
		this.address = address;
		String[] parts = address.split(":");
		for (int i = 0; i < parts.length; i++)
			version[i + 4] = (byte) Integer.parseInt(parts[i], 16);
		version[11] = (byte) major;
		version[12] = (byte) minor;
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// A connection is answered a moment later, as over the air.
		shadowOf(device).setGattConnectionInterceptor(
				gatt -> new Handler(Looper.getMainLooper()).post(() -> attach(gatt)));
	}

	/** Answers every LE scan under way with this bulb's name, address and a usable signal. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			callback.onLeScan(adapter.getRemoteDevice(address), -60, new byte[0]);
	}

	private static BluetoothGattCharacteristic characteristic(int id, int properties) {
		return new BluetoothGattCharacteristic(UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id)),
				properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
	}

	private void attach(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattCallback app = shadow.getGattCallback();
		BluetoothGattCharacteristic nameChar = characteristic(0x2A00, BluetoothGattCharacteristic.PROPERTY_READ);
		BluetoothGattCharacteristic verChar = characteristic(0xFFF1,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		BluetoothGattCharacteristic notifyChar = characteristic(0xFFF4, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(nameChar);
		service.addCharacteristic(verChar);
		service.addCharacteristic(characteristic(0xFFF3, BluetoothGattCharacteristic.PROPERTY_WRITE));
		service.addCharacteristic(notifyChar);
		nameChar.setValue(name.getBytes(StandardCharsets.UTF_8));
		verChar.setValue(version);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notifyChar);
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				app.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] answer = written(c, c.getValue());
				nameChar.setValue(name.getBytes(StandardCharsets.UTF_8));
				verChar.setValue(version);
				for (int i = 0; answer != null && i < answer.length; i += 20) {
					notifyChar.setValue(Arrays.copyOfRange(answer, i, Math.min(answer.length, i + 20)));
					app.onCharacteristicChanged(g, notifyChar);
				}
			}
		});
		shadow.notifyConnection(address);
	}

	/** Takes bytes written to a characteristic and gives the answer to notify, if any. */
	private synchronized byte[] written(BluetoothGattCharacteristic c, byte[] data) {
		if ((int) c.getUuid().timestamp() == 0xFFF1) {
			if (upgrade != null) {
				upgrade.write(data, 0, data.length);
				for (byte b : data)
					upgradeSum += b & 0xff;
			}
			return null;
		}
		pending.write(data, 0, data.length);
		byte[] f = pending.toByteArray();
		if (f[0] != 0x0f) {
			pending.reset();
			return null;
		}
		if (f.length < 2 || f.length < (f[1] & 0xff) + 4)
			return null;
		pending.reset();
		int check = 1;
		for (int i = 2; i < f.length - 3; i++)
			check += f[i];
		if ((byte) check != f[f.length - 3] || f[f.length - 2] != (byte) 0xff || f[f.length - 1] != (byte) 0xff)
			return null;
		frames.add(f);
		return command(f);
	}

	private byte[] command(byte[] f) {
		switch (f[2] & 0xff) {
		case 1: // clock
		case 11: // reset
			return answer(f[2]);
		case 2: // name: up to 20 bytes, ended by a zero
			int end = 4;
			while (end < 24 && f[end] != 0)
				end++;
			name = new String(f, 4, end - 4, StandardCharsets.UTF_8);
			return answer(f[2]);
		case 3: // colour and brightness; 0xfe turns on, 0xff turns off
		case 13:
			color = Color.rgb(f[4] & 0xff, f[5] & 0xff, f[6] & 0xff);
			int br = f[7] & 0xff;
			brightness = br == 0xfe ? (brightness == 0 ? 200 : brightness) : br == 0xff ? 0 : br;
			return null;
		case 4: // status
			return answer(f[2], new byte[] { (byte) Color.red(color), (byte) Color.green(color),
					(byte) Color.blue(color), (byte) brightness, 0, 0, 0, 0, (byte) nfc });
		case 5:
			nfc = f[4];
			return null;
		case 7:
			rules = Arrays.copyOfRange(f, 4, 154);
			return null;
		case 8:
			return answer(f[2], rules);
		case 9:
			timer = Arrays.copyOfRange(f, 4, 12);
			return null;
		case 10:
			return answer(f[2], timer);
		case 0xff: // firmware: start, second start, then the packets on 0xFFF1 and the stop with their sum
			if (f[4] == 0) {
				upgrade = new ByteArrayOutputStream();
				upgradeSum = 0;
			} else if (f[4] == 2) {
				boolean ok = upgrade != null && ((f[5] & 0xff) << 8 | (f[6] & 0xff)) == (upgradeSum + 1) % 65536;
				if (ok) {
					firmware = upgrade.toByteArray();
					version[11] = (byte) Integer.parseInt(new String(firmware, 0, 2, StandardCharsets.US_ASCII), 16);
					version[12] = (byte) Integer.parseInt(new String(firmware, 2, 2, StandardCharsets.US_ASCII), 16);
				}
				upgrade = null;
				return answer(f[2], (byte) (ok ? 2 : 3));
			}
			return answer(f[2], f[4]);
		default:
			return null;
		}
	}

	private static byte[] answer(byte command, byte... data) {
		byte[] f = new byte[data.length + 7];
		f[0] = 0x0f;
		f[1] = (byte) (data.length + 3);
		f[2] = command;
		System.arraycopy(data, 0, f, 4, data.length);
		int check = 1;
		for (int i = 2; i < data.length + 4; i++)
			check += f[i];
		f[data.length + 4] = (byte) check;
		f[data.length + 5] = f[data.length + 6] = (byte) 0xff;
		return f;
	}
}
