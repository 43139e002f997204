/*
 * Drives LockGattProfile and LockBleCommunicationService against the lock that LockStandIn.find
 * returns, under Robolectric. Each step runs by idling the main looper, and the test reads the
 * results from the callbacks map that recorder proxies fill. handshake builds the shared profile
 * by connecting, discovering services, writing the device id, reading the session start and
 * writing the clock, in that order. The status, lock, unlock and IV tests run only after it. The
 * remaining tests check the session cipher directly, error statuses, a little-endian conversion,
 * and that replaced or leftover BluetoothGatt objects are closed.
 */
package com.obririo.powerinlock.bleservices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.obririo.powerinlock.bleservices.characteristics.ClockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.LockCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.StatusCharacteristic;
import com.obririo.powerinlock.bleservices.characteristics.UnlockCharacteristic;
import com.obririo.powerinlock.bleservices.models.LockStatus;
import com.obririo.powerinlock.bleservices.models.WriteStatus;
import com.obririo.powerinlock.stubs.LockStandIn;
import com.obririo.powerinlock.stubs.TransactionAuthorizationCodes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock's rules the jobs rest on, through LockBleCommunicationService and LockGattProfile. */
@RunWith(RobolectricTestRunner.class)
public class LockGattProfileTest {
    private LockStandIn lock;
    /**
     * Set by handshake or by the out-of-range test. readStatus needs it set.
     */
    private LockGattProfile profile;
    /** The arguments of each callback the BLE layer made, by method name. */
    private final Map<String, Object[]> callbacks = new HashMap<>();

    @Before
    public void setUp() {
        LockStandIn.install();
        // The lock these tests drive; its setters change what it reports over GATT.
        lock = LockStandIn.find("10000001");
    }

    /**
     * The session key is the first 16 bytes of SHA-256 over the device key's bytes followed by the
     * session start as 8 big-endian bytes; blocks are AES-CBC without padding.
     */
    @Test
    public void encryptsWithTheSessionKeyAndDecryptsBack() throws Exception {
        // 32 hex digits, which is a 16-byte device key.
        String deviceKey = "00112233445566778899aabbccddeeff";
        long sessionStart = 1_700_000_000L;
        // A null service is enough here, since only the cipher is used.
        LockGattProfile profile = new LockGattProfile(null);
        // Connect is what hands the profile the device key. The address and serial number play no
        // part in the cipher.
        profile.connect("AA:BB:CC:DD:EE:01", "1001", deviceKey, null, null);
        profile.setSessionStartTime(sessionStart);
        // Exactly 16 ASCII bytes, one AES block, because NoPadding only accepts whole blocks.
        byte[] plain = "sixteen byte msg".getBytes("US-ASCII");
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);

        byte[] encrypted = profile.encrypt(plain, iv);

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(Convert.hexToBytes(deviceKey));
        // ByteBuffer writes big-endian by default, giving the 8-byte session start.
        sha256.update(ByteBuffer.allocate(8).putLong(sessionStart).array());
        byte[] sessionKey = Arrays.copyOf(sha256.digest(), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(cipher.doFinal(plain), encrypted);
        // Decrypting with the same IV returns the original block.
        assertArrayEquals(plain, profile.decrypt(encrypted, iv));
    }

    @Test
    public void handshakeThenStatusReadGivesTheLocksStatus() {
        lock.setLocked(false);
        lock.setDoorOpen(true);
        handshake(lock.getDeviceKey());

        LockStatus status = readStatus();
        // Unlocked shows as the lock pin out and the unlock pin in; after a lock write the two
        // swap.
        assertEquals(LockStatus.PinPosition.NOTINPOSITION, status.getLockPinPosition());
        assertEquals(LockStatus.PinPosition.INPOSITION, status.getUnlockPinPosition());
        assertEquals(LockStatus.DoorStatus.OPEN, status.getDoorStatus());
    }

    @Test
    public void lockWriteThenStatusShowsLocked() {
        lock.setLocked(false);
        handshake(lock.getDeviceKey());

        profile.getSecureGattService().writeLock(recorder(LockCharacteristic.OnLockWrite.class));
        // Lets the queued lock write finish before the status is read.
        idle();
        LockStatus status = readStatus();
        assertEquals(LockStatus.PinPosition.INPOSITION, status.getLockPinPosition());
        assertEquals(LockStatus.PinPosition.NOTINPOSITION, status.getUnlockPinPosition());
    }

    @Test
    public void unlockWithWrongTacLeavesItLocked() {
        handshake(lock.getDeviceKey());
        profile.getCommonGattService().readTACToken(recorder(CommonGattService.OnTACTokenRead.class));
        idle();
        // Argument 1 of onReadTACToken is the token the lock gave.
        byte[] tacToken = (byte[]) callbacks.get("onReadTACToken")[1];
        // Adds one to the correct code and keeps the result within six digits. For example, a
        // correct code of 999999 gives 1000000 % 1000000 = 0, which still differs.
        int wrongCode = (TransactionAuthorizationCodes.compute(Convert.hexToBytes(lock.getDeviceKey()), tacToken) + 1) % 1_000_000;

        // As LockStatusFragment writes a code typed in by hand
        byte[] tac = Convert.zeroPadFront(ByteBuffer.allocate(4).putInt(wrongCode).array(), 16);
        profile.getSecureGattService().writeUnlock(tac, recorder(UnlockCharacteristic.OnUnlockWrite.class));
        idle();
        // Only the write-status read tells why the unlock write did nothing.
        profile.getCommonGattService().readWriteStatus(recorder(CommonGattService.OnWriteStatusRead.class));
        idle();
        assertEquals(WriteStatus.INVALID_TAC, callbacks.get("onReadWriteStatus")[1]);
        assertEquals(LockStatus.PinPosition.INPOSITION, readStatus().getLockPinPosition());
    }

    @Test
    public void sessionWithWrongDeviceKeyFailsThePlaintextCheck() {
        // handshake still asserts that every step called back, so a wrong key passes the handshake
        // and only the first secure read shows it.
        handshake("00000000000000000000000000000000");

        profile.getSecureGattService().readStatus(recorder(StatusCharacteristic.OnStatusRead.class));
        idle();
        // Argument 0 of onReadStatusError is the status value.
        assertEquals(BleStatus.PLAINTEXT_INVALID.getValue(), callbacks.get("onReadStatusError")[0]);
    }

    @Test
    public void lockOutOfRangeFailsWithAndroidsGattErrorStatus() {
        lock.setInRange(false);
        LockBleCommunicationService service = Robolectric.setupService(LockBleCommunicationService.class);
        profile = new LockGattProfile(service);
        service.setActivityHandler(new LockBleMessageHandler(profile));
        profile.connect(lock.getDeviceAddress(), lock.getSerialNumber(), lock.getDeviceKey(),
                recorder(LockGattProfile.OnConnected.class), recorder(LockGattProfile.OnDisconnected.class));
        // Moves the looper clock on 31 seconds, so delayed tasks due in that time run. The connect
        // attempt to the out-of-range lock ends in onDisconnectedError.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));

        // Argument 0 is the raw status int, which fromInt maps to the enum.
        int status = (Integer) callbacks.get("onDisconnectedError")[0];
        assertEquals(BleStatus.GATT_ERROR, BleStatus.fromInt(status));
        // The stack's busy status and a link the lock ended, as Android numbers them
        assertEquals(BleStatus.GATT_BUSY, BleStatus.fromInt(132));
        assertEquals(BleStatus.GATT_CONN_TERMINATE_PEER_USER, BleStatus.fromInt(19));
    }

    @Test
    public void ivReadThatKeepsGivingTheLastIvEndsInAnError() {
        // The lock gives a new IV only after a control command; the clock write took the last one
        handshake(lock.getDeviceKey());

        profile.getCommonGattService().readIV(recorder(CommonGattService.OnIVRead.class));
        idle();
        // The recorded arguments are exactly one element, the GATT_ERROR value.
        assertArrayEquals(new Object[] {BleStatus.GATT_ERROR.getValue()}, callbacks.get("onReadIVError"));
    }

    @Test
    public void uint64IsReadFromEightLittleEndianBytes() {
        // Read little-endian, bytes 4, 3, 2, 1 give 0x01020304, and the four zero bytes above them
        // add nothing.
        assertEquals(Integer.valueOf(0x01020304),
                Convert.getIntValue(new byte[] {4, 3, 2, 1, 0, 0, 0, 0}, Convert.FORMAT_UINT64, 0));
    }

    @Test
    public void gattReplacedByASecondConnectOrLeftAtDestroyIsClosed() {
        // buildService with create, rather than setupService, keeps the controller so the test can
        // destroy the service later.
        ServiceController<LockBleCommunicationService> controller = Robolectric.buildService(LockBleCommunicationService.class).create();
        LockBleCommunicationService service = controller.get();
        service.setActivityHandler(new LockBleMessageHandler(new LockGattProfile(service)));
        // Connect called again before the first connection attempt has started
        service.connect(lock.getDeviceAddress());
        // The second connect replaces the GATT from the first.
        service.connect(lock.getDeviceAddress());
        idle();
        List<BluetoothGatt> gatts = gattsOf(lock);
        // Of the two newest GATTs, the replaced one is closed and the current one stays open.
        assertTrue(shadowOf(gatts.get(gatts.size() - 2)).isClosed());
        assertFalse(shadowOf(gatts.get(gatts.size() - 1)).isClosed());

        controller.destroy();
        // Destroying the service closes its last GATT.
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    @Test
    public void servicesCopyClosesTheGattItReplacesAndItsLastOneWhenDestroyed() {
        // The same checks on the LockBleCommunicationService in the services package. There a
        // disconnect comes between the two connects.
        ServiceController<com.obririo.powerinlock.services.LockBleCommunicationService> controller =
                Robolectric.buildService(com.obririo.powerinlock.services.LockBleCommunicationService.class).create();
        com.obririo.powerinlock.services.LockBleCommunicationService service = controller.get();
        // This handler's profile holds a null service, so the check is on the service alone.
        service.setActivityHandler(new com.obririo.powerinlock.services.LockBleMessageHandler(new LockGattProfile(null)));
        service.connect(lock.getDeviceAddress());
        idle();
        service.disconnect();
        idle();
        service.connect(lock.getDeviceAddress());
        idle();
        List<BluetoothGatt> gatts = gattsOf(lock);
        assertTrue(shadowOf(gatts.get(gatts.size() - 2)).isClosed());
        assertFalse(shadowOf(gatts.get(gatts.size() - 1)).isClosed());

        controller.destroy();
        assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
    }

    /** Every BluetoothGatt the app has made for the lock, oldest first. */
    private static List<BluetoothGatt> gattsOf(LockStandIn lock) {
        // Robolectric's shadow of the remote device lists each GATT opened to it.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.getDeviceAddress())).getBluetoothGatts();
    }

    /** Connects and discovers as LockControlActivity does, then the handshake LockStatusFragment makes. */
    private void handshake(String deviceKey) {
        // setupService creates and starts the service before the profile is bound to it.
        LockBleCommunicationService service = Robolectric.setupService(LockBleCommunicationService.class);
        profile = new LockGattProfile(service);
        service.setActivityHandler(new LockBleMessageHandler(profile));
        // A null disconnect callback means a drop during the handshake records nothing.
        profile.connect(lock.getDeviceAddress(), lock.getSerialNumber(), deviceKey, recorder(LockGattProfile.OnConnected.class), null);
        idle();
        profile.discoverServices(recorder(LockGattProfile.OnServicesDiscovered.class));
        idle();
        profile.getCommonGattService().writeDeviceId("test-device", recorder(CommonGattService.OnDeviceIdWrite.class));
        idle();
        profile.getCommonGattService().readSessionStart(recorder(CommonGattService.OnSessionStartRead.class));
        idle();
        profile.getSecureGattService().writeClock(System.currentTimeMillis() / 1000, recorder(ClockCharacteristic.OnClockWrite.class));
        idle();
        // Checks that each step called back, not what arguments came with it. Keys are method
        // names, so a repeat call only overwrites.
        assertTrue(callbacks.keySet().containsAll(Arrays.asList(
                "onConnected", "onServicesDiscovered", "onWriteDeviceId", "onReadSessionStart", "onWriteClock")));
    }

    private LockStatus readStatus() {
        profile.getSecureGattService().readStatus(recorder(StatusCharacteristic.OnStatusRead.class));
        idle();
        // Removing the entry stops a later read from seeing a stale status. If nothing was
        // recorded, remove returns null and the indexing throws. Argument 1 holds the status.
        return (LockStatus) callbacks.remove("onReadStatus")[1];
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> callback) {
        // Every method of the interface records its name and arguments and returns null. That
        // suits void callbacks; a primitive return type would throw NullPointerException.
        return (T) Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[] {callback}, (proxy, method, args) -> {
            callbacks.put(method.getName(), args);
            return null;
        });
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving its clock.
        shadowOf(getMainLooper()).idle();
    }
}
