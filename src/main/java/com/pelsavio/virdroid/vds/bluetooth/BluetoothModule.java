/*
 * Bridges a text channel to the Android Bluetooth stack. handleMessage posts each incoming string
 * to MessageHandler, whose processPendingCommand picks the Command whose key appears in the
 * string; that handler parses the "<command>,<length>,<payload>" JSON payload with Gson and drives
 * BluetoothAdapter, the socket pool sppManager or the GATT manager gattManager. Results travel
 * back through the public send* methods, which serialize a response object, frame it with
 * buildMessage and post CMD_SEND_TO_CHANNEL so that sendToChannel hands it to listener.sendText on
 * mChannel. onOpen must run first: it creates messageHandler and both managers, and until then
 * commands are not processed and replies are dropped.
 */
package com.pelsavio.virdroid.vds.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.pelsavio.virdroid.vds.AbstractVirtualDevice;
import com.pelsavio.virdroid.vds.bluetooth.error.BluetoothLogException;
import com.pelsavio.virdroid.vds.bluetooth.profiles.gatt.GattConnectionManager;
import com.pelsavio.virdroid.vds.bluetooth.profiles.socket.BluetoothSocketPool;
import com.pelsavio.virdroid.vds.bluetooth.profiles.socket.BluetoothSocketThread;
import com.pelsavio.virdroid.vds.bluetooth.util.BluetoothStringUtils;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestCreateBond;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattBeginReliableWrite;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattConfigMTU;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattConnect;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattDestroy;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattDisconnect;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattDiscoverChar;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattDiscoverDesc;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattDiscoverServices;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattEN;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattExecuteWrite;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattReadChar;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattReadDesc;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattReadRssi;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattUpdateConnPriority;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattWriteChar;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestGattWriteDesc;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestServerStartListen;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestServerStopListen;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestSocketConnect;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.request.BTRequestSocketDisconnect;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseBTState;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseBondStateChanged;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseBondedDevices;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseDeviceFound;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTCharacteristic;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTConnectionStateChanged;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTDescriptor;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnCharacteristicChanged;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnCharacteristicRead;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnCharacteristicWrite;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnConfigMTU;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnDescriptorRead;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnDescriptorWrite;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnExecuteWrite;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTOnReadRssi;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseGATTService;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseLEDeviceFound;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseSearchCompleted;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseServerListening;
import com.pelsavio.virdroid.vds.vdmsg.impl.bluetooth.response.BTResponseSocketConnectionStateChanged;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listener used by sendToChannel and sendSocketConnectionState is not declared here and comes
 * from AbstractVirtualDevice, as do the lifecycle hooks overridden below. onClose closes every
 * socket and GATT connection, unbinds the GATT service and unregisters the broadcast receiver.
 */
public class BluetoothModule extends AbstractVirtualDevice {
    /**
     * Tag for module log lines; traffic in and out of the channel is logged under VBT_CMD instead.
     */
    private static final String logTag = BluetoothModule.class.getSimpleName();

    /**
     * Channel id given to listener.sendText, with -1 meaning none. onOpen sets it, handleMessage
     * overwrites it with the channel of any incoming message, and onClose puts it back to -1.
     */
    private int mChannel = -1;
    /**
     * Default adapter fetched in the constructor; connectSocket fetches it again into this same
     * field before using it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    // 0 = off, 1 = turning on, 2 = on, 3 = turning off
    private static int adapterState = 0;

    /**
     * Created in onOpen. Every incoming command and every outgoing reply is posted to it, so while
     * it is null nothing is processed and every reply except sendSocketConnectionState's is
     * silently dropped.
     */
    private MessageHandler messageHandler;
    /**
     * Command codes stored under the "CMD" key of each Message bundle and switched on in
     * MessageHandler.handleMessage; CMD_LOOPBACK is posted with a delay and carries no obj.
     */
    private final static int CMD_LOOPBACK = 0;
    /**
     * CMD_REPROCESS carries one incoming message in obj and runs it through processPendingCommand
     * on the handler's thread.
     */
    private final static int CMD_REPROCESS = 1;
    /**
     * CMD_SEND_TO_CHANNEL carries one fully framed reply in obj for sendToChannel.
     */
    private final static int CMD_SEND_TO_CHANNEL = 2;

    /**
     * Each Command receives the whole raw message, command key included, and its handler extracts
     * the payload itself with parseMessagePayload; bare commands such as vmiBT_enable need no
     * payload.
     */
    private interface Command {
        void execute(String data);
    }

    /**
     * Filled once by registerCommands in the constructor and never changed afterwards;
     * processPendingCommand searches it by substring, not by exact key lookup.
     */
    private Map<String, Command> commandMap;

    /**
     * Bound to the main thread's Looper; messageHandler is a separate Handler bound to whichever
     * thread runs onOpen.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The message currently being dispatched, or the text "LOOPBACK"; processPendingCommand
     * executes it and sendTestMessage echoes it.
     */
    private String lastMessage = "";
    /**
     * The last message that matched a registered command; it is compared only to skip an identical
     * repeated socket connect.
     */
    private String lastCommand = "";
    /**
     * Context from the constructor; it registers and unregisters the receiver, starts and unbinds
     * the GATT manager, and is handed to every GATT connection.
     */
    private Context appContext = null;

    /**
     * Socket pool singleton set in onOpen; the socket handlers, connectSocket, startServerSocket
     * and the connection helpers near the end of the class all go through it.
     */
    BluetoothSocketPool sppManager = null;
    /**
     * GATT manager singleton obtained with this module in onOpen and started there with
     * appContext; every vmiBT_gatt* handler and both scan handlers call it.
     */
    GattConnectionManager gattManager = null;
    /**
     * Non-null only while registered; the null check in onOpen and the reset in onClose keep the
     * receiver registered at most once per open channel.
     */
    private BluetoothEventReceiver eventReceiver = null;

    /**
     * The constructor only takes the default adapter and fills commandMap; the handler, managers
     * and receiver are created later in onOpen.
     */
    public BluetoothModule(Context context) {
        this.appContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerCommands();
    }

    /**
     * Decodes a characteristic write request and hands the Base64-decoded bytes with the sender's
     * length to gattManager.writeCharacteristic; any parse, decode or manager failure ends in the
     * catch, which only prints the stack trace.
     */
    private void handleGattWriteChar(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattWriteChar requestMessage =
                        gson.fromJson(strMessage, BTRequestGattWriteChar.class);
                if (requestMessage != null) {
                    int clientIf = requestMessage.getClient_if();
                    String serviceUUID = requestMessage.getService_uuid();
                    String charUUID = requestMessage.getChar_uuid();
                    int authReq = requestMessage.getAuth_req();
                    int writeType = requestMessage.getWrite_type();
                    String encodedValue = requestMessage.getEncoded_value();
                    int length = requestMessage.getLength();

                    // Malformed Base64 throws IllegalArgumentException, caught below, so no write
                    // is made; the length field is passed on unchanged and is not compared with
                    // charValue.length.
                    byte[] charValue = Base64.decode(encodedValue, Base64.NO_WRAP);
                    // "authReq" and "writeType" are read but not passed on
                    gattManager.writeCharacteristic(clientIf, serviceUUID, charUUID, charValue, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as handleGattWriteChar one level deeper: the descriptor UUID selects the target
     * and the decoded bytes go to gattManager.writeDescriptor together with the declared length.
     */
    private void handleGattWriteDesc(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattWriteDesc requestMessage =
                        gson.fromJson(strMessage, BTRequestGattWriteDesc.class);
                if (requestMessage != null) {
                    int clientIf = requestMessage.getClient_if();
                    String serviceUUID = requestMessage.getService_uuid();
                    String charUUID = requestMessage.getChar_uuid();
                    String descUUID = requestMessage.getDesc_uuid();
                    int authReq = requestMessage.getAuth_req();
                    int writeType = requestMessage.getWrite_type();
                    String encodedValue = requestMessage.getEncoded_value();
                    int length = requestMessage.getLength();

                    byte[] descValue = Base64.decode(encodedValue, Base64.NO_WRAP);
                    // "authReq" and "writeType" are read but not passed on
                    gattManager.writeDescriptor(clientIf, serviceUUID, charUUID, descUUID, descValue, length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a reliable write for the client given by client_if and mac_address; the queued writes
     * are ended later through handleGattExecuteWrite.
     */
    private void handleGattBeginReliableWrite(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattBeginReliableWrite requestMessage =
                        gson.fromJson(strMessage, BTRequestGattBeginReliableWrite.class);
                if (requestMessage != null) {
                    int clientIf = requestMessage.getClient_if();
                    String macAddress = requestMessage.getMac_address();

                    gattManager.beginReliableWrite(clientIf, macAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends a reliable write by passing conn_id and the execute flag unchanged to
     * gattManager.endReliableWrite; this request is keyed by conn_id while the begin request is
     * keyed by client_if and address.
     */
    private void handleGattExecuteWrite(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattExecuteWrite requestMessage =
                        gson.fromJson(strMessage, BTRequestGattExecuteWrite.class);
                if (requestMessage != null) {
                    int connID = requestMessage.getConn_id();
                    int execute = requestMessage.getExecute();

                    gattManager.endReliableWrite(connID, execute);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches notifications for one characteristic, found by service and characteristic UUID on
     * the given client and address; enable is forwarded as the int received, not turned into a
     * boolean here.
     */
    private void handleGattEnableNotification(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattEN requestMessage =
                        gson.fromJson(strMessage, BTRequestGattEN.class);
                if (requestMessage != null) {
                    int clientIf = requestMessage.getClient_if();
                    String serviceUUID = requestMessage.getService_uuid();
                    String charUUID = requestMessage.getChar_uuid();
                    String macAddress = requestMessage.getMac_address();
                    int enable = requestMessage.getEnable();

                    gattManager.setCharacteristicNotification(clientIf, serviceUUID, charUUID, macAddress, enable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards client_if and mac_address to gattManager.readRemoteRssi; nothing is sent back from
     * this method itself.
     */
    private void handleGattReadRssi(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattReadRssi requestMessage =
                        gson.fromJson(strMessage, BTRequestGattReadRssi.class);
                if (requestMessage != null) {
                    int clientIf = requestMessage.getClient_if();
                    String macAddress = requestMessage.getMac_address();

                    gattManager.readRemoteRssi(clientIf, macAddress);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards conn_id and the requested MTU to gattManager.requestMtu without checking the
     * value's range.
     */
    private void handleGattConfigMtu(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattConfigMTU requestMessage =
                        gson.fromJson(strMessage, BTRequestGattConfigMTU.class);
                if (requestMessage != null) {
                    int conn_id = requestMessage.getConn_id();
                    int mtu = requestMessage.getMtu();

                    gattManager.requestMtu(conn_id, mtu);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards client_if and the priority value exactly as received to
     * gattManager.requestConnectionPriority.
     */
    private void handleGattUpdateConnPriority(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattUpdateConnPriority requestMessage =
                        gson.fromJson(strMessage, BTRequestGattUpdateConnPriority.class);
                if (requestMessage != null) {
                    int clientIf = requestMessage.getClient_if();
                    int priority = requestMessage.getPriority();

                    gattManager.requestConnectionPriority(clientIf, priority);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // message format: "<command>,<length>,<payload>"
    private String parseMessagePayload(String msg) {
        String strMessage = null;
        // The split only counts fields; the payload is later cut out with substring, so commas
        // inside the JSON are kept. String.split drops trailing empty strings, so "cmd,0," yields
        // two parts and is rejected as invalid even though its declared length is 0.
        String generalParams[] = msg.split(",");
        if (generalParams.length < 3) {
            Log.e(logTag, "invalid message");
        } else {
            // Worked example: for cmd,7,{"a":1} tmpMessage is 7,{"a":1}, lengthIdx is 1, length
            // parses to 7, and info {"a":1} has 7 chars, so it is returned.
            String tmpMessage = msg.substring(msg.indexOf(",") + 1);
            int lengthIdx = tmpMessage.indexOf(",");
            int length = -1;
            try {
                // A non-numeric length field such as "x" makes parseInt throw, and the method
                // returns null at once.
                length = Integer.parseInt(tmpMessage.substring(0, lengthIdx));
            } catch (Exception e) {
                Log.e(logTag, "the length of info is not numeral");
                return strMessage;
            }
            String info = tmpMessage.substring(lengthIdx + 1);
            // The declared length counts UTF-16 chars as String.length does, matching
            // buildMessage; any mismatch, including a truncated payload, yields null and the
            // calling handler then does nothing.
            if (info.length() != length) {
                Log.e(logTag, "info length error : " + info.length() + ", " + length);
            } else {
                strMessage = info;
            }
        }
        return strMessage;
    }

    /**
     * Frames an outgoing reply the way parseMessagePayload expects incoming ones: content {} gives
     * "cmd,2,{}". With null content only the bare command is sent, as for vmiBT_enabled or
     * vmiBT_disStarted.
     */
    private String buildMessage(String command, String msgContent) {
        return (msgContent != null) ? (command + "," + msgContent.length() + "," + msgContent) : command;
    }

    /**
     * Runs on messageHandler's thread for each CMD_SEND_TO_CHANNEL; when listener is null the
     * reply is dropped without a log line.
     */
    private void sendToChannel(String data) {
        if (listener != null) {
            Log.d("VBT_CMD", "<< " + data);
            listener.sendText(mChannel, data);
        }
    }

    /**
     * Fixed module name "bt-control", available without an instance.
     */
    public static String getModuleName() {
        return "bt-control";
    }

    /**
     * Each Command class only forwards the raw message to its handle* method; registerCommands
     * creates one instance of each and maps it to a key.
     */
    private class EnableCommand implements Command {
        @Override
        public void execute(String data) {
            handleEnable(data);
        }
    }

    /**
     * If the adapter is off, adapterState is set to 1 and the adapter is asked to enable, with no
     * reply sent from here. If it is already on, vmiBT_enabled is sent at once, and
     * sendEnabledState follows it with the bonded-device list.
     */
    private void handleEnable(String data) {
        if (!mBluetoothAdapter.isEnabled()) {
            adapterState = 1;
            mBluetoothAdapter.enable();
        } else {
            Log.d(logTag, "Bluetooth is already enabled");
            sendEnabledState(true);
        }
    }

    private class DisableCommand implements Command {
        @Override
        public void execute(String data) {
            handleDisable(data);
        }
    }

    /**
     * Mirror of handleEnable: turns the adapter off with adapterState 3, or, if it is already off,
     * replies vmiBT_disabled at once without any bonded-device list.
     */
    private void handleDisable(String data) {
        if (mBluetoothAdapter.isEnabled()) {
            adapterState = 3;
            mBluetoothAdapter.disable();
        } else {
            Log.d(logTag, "Bluetooth is already disabled");
            sendDisabledState(true);
        }
    }

    private class GetStateCommand implements Command {
        @Override
        public void execute(String data) {
            handleGetState(data);
        }
    }

    /**
     * Collapses the four adapter states into two for the peer: STATE_ON and STATE_TURNING_ON
     * report 1, all other states 0. sendCurrentState differs, because it relies on isEnabled and
     * so reports an adapter that is still turning on as disabled.
     */
    private void handleGetState(String data) {
        int state = mBluetoothAdapter.getState();
        int mapState = 0;
        switch (state) {

            case BluetoothAdapter.STATE_ON:
            case BluetoothAdapter.STATE_TURNING_ON:
                mapState = 1;
                break;

            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
            default:
                mapState = 0;
        }
        sendBtState(mapState);
    }

    private class StartDiscoveryCommand implements Command {
        @Override
        public void execute(String data) {
            handleStartDiscovery(data);
        }
    }

    /**
     * Starts classic discovery only if none is running, so a repeated request does not restart it;
     * a null adapter is only logged.
     */
    private void handleStartDiscovery(String data) {
        Log.d(logTag, "call start discovery");
        if (mBluetoothAdapter != null) {
            Log.d(logTag, "start scanning peripherals");
            if (!mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.startDiscovery();
            }
        } else {
            Log.e(logTag, "bluetoothAdapter is null");
        }
    }

    private class CancelDiscoveryCommand implements Command {
        @Override
        public void execute(String data) {
            handleCancelDiscovery(data);
        }
    }

    /**
     * cancelDiscovery is called whether or not a discovery is running; with a null adapter nothing
     * happens and nothing is logged.
     */
    private void handleCancelDiscovery(String data) {
        if (mBluetoothAdapter != null) {
            Log.d(logTag, "cancel scanning peripherals");
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    private class CreateBondCommand implements Command {
        @Override
        public void execute(String data) {
            handleCreateBond(data);
        }
    }

    private class CancelBondCommand implements Command {
        @Override
        public void execute(String data) {
            handleCancelBond(data);
        }
    }

    private class RemoveBondCommand implements Command {
        @Override
        public void execute(String data) {
            handleRemoveBond(data);
        }
    }

    /**
     * Starts pairing with the device at mac_address only when it is not bonded. If it is already
     * bonding or bonded, its current state is reported as a change from BOND_NONE, so the peer
     * learns it without a new pairing attempt.
     */
    private void handleCreateBond(String msg) {
        Log.d(logTag, "received create bond");
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestCreateBond request =
                        gson.fromJson(strMessage, BTRequestCreateBond.class);
                if (request != null) {
                    Log.d(logTag, "address bond to = " + request.getMac_address());
                    // getRemoteDevice requires upper-case hex, hence toUpperCase; an invalid
                    // address throws IllegalArgumentException and a missing one a
                    // NullPointerException, both caught by the outer catch.
                    BluetoothDevice targetDevice = mBluetoothAdapter.getRemoteDevice(request.getMac_address().toUpperCase());
                    if (targetDevice != null && targetDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        boolean result = false;
                        // JELLY_BEAN_MR2 is API 18, so API 19 and later call the public
                        // createBond; older releases call the same-named method by reflection, and
                        // a failure there is logged and leaves result false.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            result = targetDevice.createBond();
                        } else {
                            try {
                                Method method = targetDevice.getClass().getMethod("createBond", (Class[]) null);
                                result = (Boolean) method.invoke(targetDevice, (Object[]) null);
                            } catch (Exception ex) {
                                Log.e(logTag, ex.getMessage());
                            }
                        }
                        Log.d(logTag, "create bond invoke result = " + result);
                    } else if (targetDevice != null) {
                        Log.d(logTag, "bond state of device " + request.getMac_address() + " = " + targetDevice.getBondState());
                        // Reports the device's real current state with BOND_NONE given as the
                        // previous state.
                        sendBondStateChanged(targetDevice, targetDevice.getBondState(), BluetoothDevice.BOND_NONE);
                    }
                } else {
                    Log.e(logTag, "bond info is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses BTRequestCreateBond because only mac_address is needed, and calls cancelBondProcess
     * by reflection; if the method cannot be found or invoked, the error is logged and result
     * stays false. No reply is sent from this method.
     */
    private void handleCancelBond(String msg) {
        Log.d(logTag, "received cancel bond");
        String strMessage = parseMessagePayload(msg);
        try {
            if (strMessage != null) {
                Gson gson = new Gson();
                BTRequestCreateBond request =
                        gson.fromJson(strMessage, BTRequestCreateBond.class);
                if (request != null) {
                    BluetoothDevice targetDevice = mBluetoothAdapter.getRemoteDevice(request.getMac_address().toUpperCase());
                    if (targetDevice != null) {
                        boolean result = false;
                        Method method = null;
                        try {
                            method = targetDevice.getClass().getMethod("cancelBondProcess", (Class[]) null);
                            result = (Boolean) method.invoke(targetDevice, (Object[]) null);
                        } catch (Exception ex) {
                            Log.e(logTag, ex.getMessage());
                        }
                        Log.d(logTag, "create bond invoke result = " + result);
                    } else {
                        Log.d(logTag, "device does not exist");
                    }
                } else {
                    Log.d(logTag, "bond info is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpairs the device through removeBond found by reflection. If it is already unbonded, a
     * change from BOND_BONDED to BOND_NONE is reported instead, so the peer ends in the same state
     * as after a real removal.
     */
    private void handleRemoveBond(String msg) {
        Log.d(logTag, "received remove bond");
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestCreateBond request =
                        gson.fromJson(strMessage, BTRequestCreateBond.class);
                if (request != null) {
                    BluetoothDevice targetDevice = mBluetoothAdapter.getRemoteDevice(request.getMac_address().toUpperCase());
                    if (targetDevice != null) {
                        if (BluetoothDevice.BOND_NONE == targetDevice.getBondState()) {
                            Log.e(logTag, "this device is already unboned");
                            sendBondStateChanged(targetDevice, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
                        } else {
                            boolean result = false;
                            Method method = null;
                            try {
                                method = targetDevice.getClass().getMethod("removeBond", (Class[]) null);
                                result = (Boolean) method.invoke(targetDevice, (Object[]) null);
                            } catch (Exception ex) {
                                Log.e(logTag, ex.getMessage());
                            }
                            Log.d(logTag, "remove bond invoke result = " + result);
                        }
                    } else {
                        Log.d(logTag, "device does not exist");
                    }
                } else {
                    Log.e(logTag, "bond info is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys are matched with String.contains against the whole message, so no key may be a
     * substring of another; as listed, none is. A payload that happens to contain another key's
     * text could also match that key.
     */
    private void registerCommands() {
        commandMap = new HashMap<>();
        commandMap.put("vmiBT_enable", new EnableCommand());
        commandMap.put("vmiBT_disable", new DisableCommand());
        commandMap.put("vmiBT_getBTState", new GetStateCommand());
        commandMap.put("vmiBT_startDis", new StartDiscoveryCommand());
        commandMap.put("vmiBT_cancelDis", new CancelDiscoveryCommand());
        commandMap.put("vmiBT_createBond", new CreateBondCommand());
        commandMap.put("vmiBT_cancelBond", new CancelBondCommand());
        commandMap.put("vmiBT_removeBond", new RemoveBondCommand());
        commandMap.put("vmiBT_getBondState", new GetBondStateCommand());
        commandMap.put("vmiBT_socketConnect", new SocketConnectCommand());
        commandMap.put("vmiBT_socketDisconnect", new SocketDisconnectCommand());
        commandMap.put("vmiBT_getConnectionState", new GetConnectionStateCommand());
        commandMap.put("vmiBT_serverStartListen", new ServerStartListenCommand());
        commandMap.put("vmiBT_serverStopListen", new ServerStopListenCommand());
        commandMap.put("vmiBT_startLEScan", new StartLeScanCommand());
        commandMap.put("vmiBT_stopLEScan", new StopLeScanCommand());
        commandMap.put("vmiBT_gattConnect", new GattConnectCommand());
        commandMap.put("vmiBT_gattDisconnect", new GattDisconnectCommand());
        commandMap.put("vmiBT_gattDestroy", new GattDestroyCommand());
        commandMap.put("vmiBT_gattDiscoverServices", new GattDiscoverServicesCommand());
        commandMap.put("vmiBT_gattDiscoverChar", new GattDiscoverCharCommand());
        commandMap.put("vmiBT_gattDiscoverDesc", new GattDiscoverDescCommand());
        commandMap.put("vmiBT_gattReadChar", new GattReadCharCommand());
        commandMap.put("vmiBT_gattReadDesc", new GattReadDescCommand());
        commandMap.put("vmiBT_gattWriteChar", new GattWriteCharCommand());
        commandMap.put("vmiBT_gattWriteDesc", new GattWriteDescCommand());
        commandMap.put("vmiBT_gattBeginRW", new GattBeginReliableWriteCommand());
        commandMap.put("vmiBT_gattExecuteWrite", new GattExecuteWriteCommand());
        commandMap.put("vmiBT_gattEN", new GattEnableNotificationCommand());
        commandMap.put("vmiBT_gattReadRSSI", new GattReadRssiCommand());
        commandMap.put("vmiBT_gattConfigMTU", new GattConfigMtuCommand());
        commandMap.put("vmiBT_gattUpdateConnPrio", new GattUpdateConnPriorityCommand());
    }

    private class GetBondStateCommand implements Command {
        @Override
        public void execute(String data) {
            handleGetBondState(data);
        }
    }

    private void handleGetBondState(String msg) {
        // nothing is done for this command
    }

    /**
     * Stops both kinds of scanning: classic discovery through the adapter and the LE scan through
     * gattManager.startScan(false, ...). It relies on gattManager having been set by onOpen.
     */
    private void stopScan() {
        mBluetoothAdapter.cancelDiscovery();

        gattManager.startScan(false, null, null);
    }

    private class SocketConnectCommand implements Command {
        @Override
        public void execute(String data) {
            handleSocketConnect(data);
        }
    }

    /**
     * Opens a client socket connection unless the pool already holds a connection under
     * callback_id, in which case connect state 1 is reported straight away and nothing new is
     * opened.
     */
    private void handleSocketConnect(String msg) {
        Log.d(logTag, "received connect socket");
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestSocketConnect request =
                        gson.fromJson(strMessage, BTRequestSocketConnect.class);
                if (request != null) {
                    String encodedMacAddress = request.getMac_address();
                    String encodedUUID = request.getUuid();
                    String encodedSppUUID = request.getSpp_uuid();
                    int callbackID = request.getCallback_id();
                    int secureFlag = request.getSecure_flag();
                    // Example: secure_flag 3 sets both encrypt and auth, giving a secure socket; 1
                    // or 2 sets only one of them, so the socket is opened insecure, since
                    // secureSocket needs both bits.
                    boolean[] secParam = convertSecFlag(secureFlag);
                    boolean useEncrypt = secParam[0];
                    boolean useAuth = secParam[1];
                    boolean secureSocket = useEncrypt && useAuth;
                    Log.d(logTag, "address connect to = " + encodedMacAddress + ", UUID = " + encodedUUID + ", useEncrypt = " + useEncrypt + ", useAuth = " + useAuth);
                    if (sppManager.getConnection(callbackID) != null) {
                        Log.w(logTag, "connection is already established");
                        try {
                            // sendSocketConnectionState throws BluetoothLogException when listener
                            // or messageHandler is null; it is caught here so the handler ends
                            // normally.
                            sendSocketConnectionState(callbackID, encodedMacAddress, encodedUUID, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // connectSocket returns false on every path, so this return is taken
                        // whenever a new connection is attempted, whether or not startClient was
                        // reached.
                        if (!connectSocket(encodedMacAddress, encodedUUID, secureSocket, encodedSppUUID, callbackID))
                            return;
                    }
                } else {
                    Log.e(logTag, "connection message is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes every pooled socket and resets all GATT connections; onClose calls it before the GATT
     * service is unbound.
     */
    private void destroyConnections() {
        Log.d(logTag, "destroy all Bluetooth connections");
        sppManager.closeAll();

        gattManager.resetConnections();
    }

    // bit 0: encryption, bit 1: authentication
    private boolean[] convertSecFlag(int flag) {
        boolean useEncrypt = false;
        boolean useAuth = false;
        if ((flag & 1) != 0) {
            useEncrypt = true;
        }
        if ((flag & 2) != 0) {
            useAuth = true;
        }
        return new boolean[] {useEncrypt, useAuth};
    }

    private class SocketDisconnectCommand implements Command {
        @Override
        public void execute(String data) {
            handleSocketDisconnect(data);
        }
    }

    /**
     * Only callback_id selects the connection to close; mac_address and uuid are parsed just for
     * the log line.
     */
    private void handleSocketDisconnect(String msg) {
        Log.d(logTag, "received disconnect socket");
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestSocketDisconnect request =
                        gson.fromJson(strMessage, BTRequestSocketDisconnect.class);
                if (request != null) {
                    String encodedAddress = request.getMac_address();
                    String encodedUUID = request.getUuid();
                    int encodedCallbackID = request.getCallback_id();
                    Log.d(logTag, "address " + encodedAddress + ", uuid = " + encodedUUID + " should be disconnected, callbackID = " + encodedCallbackID);
                    disconnectConnection(encodedCallbackID);
                } else {
                    Log.e(logTag, "disconnection message is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts lastMessage as a reply. For a LOOPBACK request that is "LOOPBACK" unless a command
     * processed during the 1000 ms delay has replaced lastMessage, in which case that command's
     * text is echoed.
     */
    private void sendTestMessage() {
        Log.d(logTag, "test message has been received : " + lastMessage);
        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, lastMessage);
        }
    }

    private class ServerStartListenCommand implements Command {
        @Override
        public void execute(String data) {
            handleServerStartListen(data);
        }
    }

    /**
     * Starts a listening server socket for callback_id with the given service name, UUID and
     * security; if the pool already has a connection under that id, listen state 0 is reported
     * instead and no server is started. Security follows the same two-bit rule as
     * handleSocketConnect.
     */
    private void handleServerStartListen(String msg) {
        Log.d(logTag, "about kicking start server socket listening");
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestServerStartListen request =
                        gson.fromJson(strMessage, BTRequestServerStartListen.class);
                if (request != null) {
                    String encodedSppUUID = request.getSpp_uuid();
                    Log.d(logTag, "server start listening with encoded serviceUUID : " + encodedSppUUID);
                    int callbackID = request.getCallback_id();
                    int secureFlag = request.getSecure_flag();
                    String serviceName = request.getService_name();
                    boolean[] secParam = convertSecFlag(secureFlag);
                    boolean useEncrypt = secParam[0];
                    boolean useAuth = secParam[1];
                    boolean secureSocket = useEncrypt && useAuth;
                    Log.d(logTag, "address connect to = " + "useEncrypt = " + useEncrypt + ", useAuth = " + useAuth);
                    if (sppManager.getConnection(callbackID) != null) {
                        Log.w(logTag, "connection is already established");
                        try {
                            sendServerListenState(callbackID, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (!startServerSocket(secureSocket, encodedSppUUID, callbackID, null, serviceName))
                            return;
                    }
                } else {
                    Log.e(logTag, "start listen message is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on messageHandler's thread with lastMessage already set from the queued message's obj.
     */
    private void processPendingCommand() {
        // Example: two identical vmiBT_socketConnect messages in a row run only once; if any other
        // command runs between them, lastCommand changes and the repeat is executed. Repeats of
        // every other command always run.
        if ((lastCommand != null) && (lastMessage.contains("vmiBT_socketConnect"))) {
            if (lastCommand.equals(lastMessage)) {
                // skip a socket connect request identical to the last handled one
                return;
            }
        }

        Log.d("VBT_CMD", ">> " + BluetoothStringUtils.stripWhitespace(lastMessage));
        // handling vmiBT_* commands only...
        for (Map.Entry<String, Command> cmdEntry : commandMap.entrySet()) {
            // HashMap iteration order is unspecified, which is why keys must not overlap. A
            // message with no known key is logged and ignored, and lastCommand keeps its old
            // value.
            if (lastMessage.contains(cmdEntry.getKey())) {
                cmdEntry.getValue().execute(lastMessage);
                lastCommand = lastMessage;
                return;
            }
        }
    }

    private class ServerStopListenCommand implements Command {
        @Override
        public void execute(String data) {
            handleServerStopListen(data);
        }
    }

    /**
     * Stops the server socket kept under callback_id. There is no null check on request, so a
     * payload Gson turns into null, such as the literal null, throws inside the try and is only
     * printed.
     */
    private void handleServerStopListen(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestServerStopListen request =
                        gson.fromJson(strMessage, BTRequestServerStopListen.class);

                int callbackID = request.getCallback_id();
                sppManager.stopServer(callbackID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GetConnectionStateCommand implements Command {
        @Override
        public void execute(String data) {
            handleGetConnectionState(data);
        }
    }

    private void handleGetConnectionState(String msg) {
        // nothing is done for this command
    }

    private class StartLeScanCommand implements Command {
        @Override
        public void execute(String data) {
            handleStartLeScan(data);
        }
    }

    /**
     * The payload is parsed only for the log line; the LE scan starts with both extra arguments
     * null, even when parsing fails and parameters is null.
     */
    private void handleStartLeScan(String msg) {
        String parameters = parseMessagePayload(msg);
        Log.d(logTag, "start scan request payload = " + parameters);

        gattManager.startScan(true, null, null);
    }

    private class StopLeScanCommand implements Command {
        @Override
        public void execute(String data) {
            handleStopLeScan(data);
        }
    }

    /**
     * Stopping uses the same startScan call with false; the message itself is not read.
     */
    private void handleStopLeScan(String msg) {

        gattManager.startScan(false, null, null);
    }

    private class GattConnectCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattConnect(data);
        }
    }

    /**
     * Parses mac_address, client_if, is_direct and transport and opens the connection through
     * gattManager; the ints are forwarded as received without range checks.
     */
    private void handleGattConnect(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattConnect request =
                        gson.fromJson(strMessage, BTRequestGattConnect.class);
                if (request != null) {
                    String macAddress = request.getMac_address();
                    int clientIf = request.getClient_if();
                    int isDirect = request.getIs_direct();
                    int transport = request.getTransport();
                    Log.d(logTag, "address connect to = " + macAddress + ", clientIf = " + clientIf + ", isDirect = " + isDirect + ", transport = " + transport);

                    // appContext is the Context given to the constructor, and it is handed on to
                    // open the GATT connection.
                    gattManager.openConnection(macAddress, clientIf, isDirect, transport, appContext);
                } else {
                    Log.e(logTag, "connection message is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattDisconnectCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattDisconnect(data);
        }
    }

    /**
     * Disconnects the GATT client by address and client_if through gattManager.disconnectDevice,
     * which is separate from this class's own disconnectDevice that closes pooled sockets.
     */
    private void handleGattDisconnect(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattDisconnect request =
                        gson.fromJson(strMessage, BTRequestGattDisconnect.class);
                if (request != null) {
                    String macAddress = request.getMac_address();
                    int clientIf = request.getClient_if();

                    gattManager.disconnectDevice(macAddress, clientIf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattDestroyCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattDestroy(data);
        }
    }

    /**
     * Closes the client registered as client_if through gattManager.closeConnection; only
     * client_if is read from the request.
     */
    private void handleGattDestroy(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattDestroy request =
                        gson.fromJson(strMessage, BTRequestGattDestroy.class);
                if (request != null) {
                    int clientIf = request.getClient_if();

                    gattManager.closeConnection(clientIf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattDiscoverServicesCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattDiscoverServices(data);
        }
    }

    /**
     * Forwards client_if and burst_mode unchanged to gattManager.discoverServices.
     */
    private void handleGattDiscoverServices(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattDiscoverServices request =
                        gson.fromJson(strMessage, BTRequestGattDiscoverServices.class);
                if (request != null) {
                    int clientIf = request.getClient_if();
                    int burstMode = request.getBurst_mode();

                    gattManager.discoverServices(clientIf, burstMode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattDiscoverCharCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattDiscoverChar(data);
        }
    }

    /**
     * Looks up one characteristic by client_if, service UUID and characteristic UUID; the UUIDs
     * stay strings here and are not validated.
     */
    private void handleGattDiscoverChar(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattDiscoverChar request =
                        gson.fromJson(strMessage, BTRequestGattDiscoverChar.class);
                if (request != null) {
                    int clientIf = request.getClient_if();
                    String serviceUUID = request.getService_uuid();
                    String charUUID = request.getChar_uuid();

                    gattManager.searchCharacteristic(clientIf, serviceUUID, charUUID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattDiscoverDescCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattDiscoverDesc(data);
        }
    }

    /**
     * Looks up one descriptor by client_if and the service, characteristic and descriptor UUIDs
     * through gattManager.searchDescriptor.
     */
    private void handleGattDiscoverDesc(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattDiscoverDesc request =
                        gson.fromJson(strMessage, BTRequestGattDiscoverDesc.class);
                if (request != null) {
                    int clientIf = request.getClient_if();
                    String serviceUUID = request.getService_uuid();
                    String charUUID = request.getChar_uuid();
                    String descUUID = request.getDesc_uuid();

                    gattManager.searchDescriptor(clientIf, serviceUUID, charUUID, descUUID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattReadCharCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattReadChar(data);
        }
    }

    /**
     * Asks gattManager to read the characteristic identified by client_if and the service and
     * characteristic UUIDs.
     */
    private void handleGattReadChar(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattReadChar request =
                        gson.fromJson(strMessage, BTRequestGattReadChar.class);
                if (request != null) {
                    int clientIf = request.getClient_if();
                    String serviceUUID = request.getService_uuid();
                    String charUUID = request.getChar_uuid();
                    int authReq = request.getAuth_req();

                    gattManager.readCharacteristic(clientIf, serviceUUID, charUUID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattReadDescCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattReadDesc(data);
        }
    }

    /**
     * Asks gattManager to read the descriptor identified by client_if and the three UUIDs.
     */
    private void handleGattReadDesc(String msg) {
        String strMessage = parseMessagePayload(msg);
        if (strMessage != null) {
            try {
                Gson gson = new Gson();
                BTRequestGattReadDesc request =
                        gson.fromJson(strMessage, BTRequestGattReadDesc.class);
                if (request != null) {
                    int clientIf = request.getClient_if();
                    String serviceUUID = request.getService_uuid();
                    String charUUID = request.getChar_uuid();
                    String descUUID = request.getDesc_uuid();
                    int authReq = request.getAuth_req();

                    gattManager.readDescriptor(clientIf, serviceUUID, charUUID, descUUID);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GattWriteCharCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattWriteChar(data);
        }
    }

    private class GattWriteDescCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattWriteDesc(data);
        }
    }

    private class GattBeginReliableWriteCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattBeginReliableWrite(data);
        }
    }

    private class GattExecuteWriteCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattExecuteWrite(data);
        }
    }

    private class GattEnableNotificationCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattEnableNotification(data);
        }
    }

    private class GattReadRssiCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattReadRssi(data);
        }
    }

    private class GattConfigMtuCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattConfigMtu(data);
        }
    }

    private class GattUpdateConnPriorityCommand implements Command {
        @Override
        public void execute(String data) {
            handleGattUpdateConnPriority(data);
        }
    }

    /**
     * With a MAC, returns the adapter's device object for the upper-cased address. With null,
     * falls back to the first bonded device in the set's iteration order, which is not defined.
     * Returns null when nothing is bonded or an exception, such as an invalid address, is thrown.
     */
    public BluetoothDevice findRemoteDevice(BluetoothAdapter adapter, String encodedMac) {
        // check the remote device
        BluetoothDevice device = null;
        try {
            if (encodedMac != null) {
                device = adapter.getRemoteDevice(encodedMac.toUpperCase());
                return device;
            } else {
                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                if (bondedDevices.size() > 0) {
                    Iterator<BluetoothDevice> it = bondedDevices.iterator();
                    device = it.next();
                    return device;
                } else {
                    Log.e(logTag, "There is no mac address, can not get connected");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pausing only stops scans; open sockets and GATT connections stay up until onClose.
     */
    @Override
    public void onPause() {
        Log.d("VBT_CMD", "onPause");
        stopScan();
    }

    @Override
    public void onOpen(int channel) {
        Log.d("VBT_CMD", "onOpen");
        mChannel = channel;
        // Created first so that replies posted later in onOpen, including sendCurrentState, are
        // delivered. The no-argument Handler binds to the Looper of the calling thread, so
        // commands and replies run on that thread.
        messageHandler = new MessageHandler();
        sppManager = BluetoothSocketPool.getInstance();
        // Gives the pool a reference back to this module.
        sppManager.setChannel(this);

        gattManager = GattConnectionManager.getInstance(this);
        // Started with appContext; onClose later unbinds the manager with the same context.
        gattManager.start(appContext);
        if (eventReceiver == null) {
            eventReceiver = new BluetoothEventReceiver(this);
            appContext.registerReceiver(eventReceiver, BluetoothEventReceiver.getIntentFilter());
        }

        // Tells the peer at once whether Bluetooth is on when the channel opens.
        sendCurrentState();
    }

    /**
     * Every send* reply follows this shape: fill a response object, serialize it with toJson,
     * frame it with buildMessage and post it to messageHandler. While messageHandler is null the
     * reply is dropped.
     */
    public void sendServerListenState(int callbackID, int listenStateFlag) {
        BTResponseServerListening socketConnState = new BTResponseServerListening();
        socketConnState.setCallback_id(callbackID);
        socketConnState.setListen_state(listenStateFlag);

        String msg = socketConnState.toJson();
        String res = buildMessage("vmiBT_serverListenStateChanged", msg);
        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Reports an MTU change for conn_id as vmiBT_gattOnConfigMTU, passing status and mtu
     * unchanged.
     */
    public void sendConfigMtuResult(int conn_id, int status, int mtu) {
        BTResponseGATTOnConfigMTU mtuResult = new BTResponseGATTOnConfigMTU();
        mtuResult.setConn_id(conn_id);
        mtuResult.setStatus(status);
        mtuResult.setMtu(mtu);

        String msg = mtuResult.toJson();
        String res = buildMessage("vmiBT_gattOnConfigMTU", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Sent as vmiBT_gattOnReadRSSI with client_if, status, the RSSI value and the device MAC.
     */
    public void sendReadRssiResult(int clientIf, int status, int rssi, String macAddress) {
        BTResponseGATTOnReadRssi readResult = new BTResponseGATTOnReadRssi();
        readResult.setClient_if(clientIf);
        readResult.setStatus(status);
        readResult.setRssi(rssi);
        readResult.setMac_address(macAddress);

        String msg = readResult.toJson();
        String res = buildMessage("vmiBT_gattOnReadRSSI", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * One message per discovered service, sent as vmiBT_gattService with its instance id, UUID and
     * type.
     */
    public void sendGattService(int conn_id, int status, int srvc_inst_id, String srvc_uuid, int srvc_type) {
        BTResponseGATTService serviceResponse = new BTResponseGATTService();
        serviceResponse.setConn_id(conn_id);
        serviceResponse.setStatus(status);
        serviceResponse.setInstance_id(srvc_inst_id);
        serviceResponse.setUuid(srvc_uuid);
        serviceResponse.setType(srvc_type);

        String msg = serviceResponse.toJson();
        String res = buildMessage("vmiBT_gattService", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Reports a finished characteristic write as vmiBT_gattOnCharWrite, naming the service and
     * characteristic by UUID and instance id.
     */
    public void sendCharWriteResult(int conn_id, int status, int srvc_inst_id, String srvc_uuid, int srvc_type, int char_inst_id, String char_uuid) {
        BTResponseGATTOnCharacteristicWrite charWriteResponse = new BTResponseGATTOnCharacteristicWrite();
        charWriteResponse.setConn_id(conn_id);
        charWriteResponse.setStatus(status);
        charWriteResponse.setService_inst_id(srvc_inst_id);
        charWriteResponse.setService_uuid(srvc_uuid);
        charWriteResponse.setService_type(srvc_type);
        charWriteResponse.setChar_inst_id(char_inst_id);
        charWriteResponse.setChar_uuid(char_uuid);

        String msg = charWriteResponse.toJson();
        String res = buildMessage("vmiBT_gattOnCharWrite", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Same as sendCharWriteResult with the descriptor UUID added, sent as vmiBT_gattOnDescWrite.
     */
    public void sendDescWriteResult(int conn_id, int status, int srvc_inst_id, String srvc_uuid, int srvc_type, int char_inst_id, String char_uuid, String desc_uuid) {
        BTResponseGATTOnDescriptorWrite descWriteResponse = new BTResponseGATTOnDescriptorWrite();
        descWriteResponse.setConn_id(conn_id);
        descWriteResponse.setStatus(status);
        descWriteResponse.setService_inst_id(srvc_inst_id);
        descWriteResponse.setService_uuid(srvc_uuid);
        descWriteResponse.setService_type(srvc_type);
        descWriteResponse.setChar_inst_id(char_inst_id);
        descWriteResponse.setChar_uuid(char_uuid);
        descWriteResponse.setDesc_uuid(desc_uuid);

        String msg = descWriteResponse.toJson();
        String res = buildMessage("vmiBT_gattOnDescWrite", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * value must not be null, because its length is read. It is Base64-encoded without line
     * breaks, and the separate length field is whatever the caller passes, not value.length.
     */
    public void sendDescReadResult(int conn_id, int status, int srvc_inst_id, String srvc_uuid, int srvc_type, int char_inst_id, String char_uuid, String desc_uuid, byte[] value, int length) {
        BTResponseGATTOnDescriptorRead descReadResponse = new BTResponseGATTOnDescriptorRead();
        descReadResponse.setConn_id(conn_id);
        descReadResponse.setStatus(status);
        descReadResponse.setService_inst_id(srvc_inst_id);
        descReadResponse.setService_uuid(srvc_uuid);
        descReadResponse.setService_type(srvc_type);
        descReadResponse.setChar_inst_id(char_inst_id);
        descReadResponse.setChar_uuid(char_uuid);
        descReadResponse.setDesc_uuid(desc_uuid);
        String encoded_value = Base64.encodeToString(value, 0, value.length, Base64.NO_WRAP);
        descReadResponse.setEncoded_value(encoded_value);
        descReadResponse.setLength(length);

        String msg = descReadResponse.toJson();
        String res = buildMessage("vmiBT_gattOnDescRead", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Same encoding rules as sendDescReadResult, sent as vmiBT_gattOnCharRead without a descriptor
     * UUID.
     */
    public void sendCharReadResult(int conn_id, int status, int srvc_inst_id, String srvc_uuid, int srvc_type, int char_inst_id, String char_uuid, byte[] value, int length) {
        BTResponseGATTOnCharacteristicRead charReadResponse = new BTResponseGATTOnCharacteristicRead();
        charReadResponse.setConn_id(conn_id);
        charReadResponse.setStatus(status);
        charReadResponse.setService_inst_id(srvc_inst_id);
        charReadResponse.setService_uuid(srvc_uuid);
        charReadResponse.setService_type(srvc_type);
        charReadResponse.setChar_inst_id(char_inst_id);
        charReadResponse.setChar_uuid(char_uuid);
        String encoded_value = Base64.encodeToString(value, 0, value.length, Base64.NO_WRAP);
        charReadResponse.setEncoded_value(encoded_value);
        charReadResponse.setLength(length);

        String msg = charReadResponse.toJson();
        String res = buildMessage("vmiBT_gattOnCharRead", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * One message per characteristic found, sent as vmiBT_gattChar with char_prop passed through
     * unchanged.
     */
    public void sendGattChar(int conn_id, int srvc_inst_id, String srvc_uuid, int srvc_type, String char_uuid, int char_inst_id, int char_prop) {
        BTResponseGATTCharacteristic charResponse = new BTResponseGATTCharacteristic();
        charResponse.setConn_id(conn_id);
        charResponse.setService_inst_id(srvc_inst_id);
        charResponse.setService_type(srvc_type);
        charResponse.setService_uuid(srvc_uuid);
        charResponse.setChar_uuid(char_uuid);
        charResponse.setChar_inst_id(char_inst_id);
        charResponse.setChar_prop(char_prop);

        String msg = charResponse.toJson();
        String res = buildMessage("vmiBT_gattChar", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * One message per descriptor found, sent as vmiBT_gattDesc with both the characteristic and
     * descriptor instance ids.
     */
    public void sendGattDescriptor(int conn_id, int srvc_inst_id, String srvc_uuid, int srvc_type, String char_uuid, int char_inst_id, String desc_uuid, int desc_inst_id) {
        BTResponseGATTDescriptor descResponse = new BTResponseGATTDescriptor();
        descResponse.setConn_id(conn_id);
        descResponse.setService_inst_id(srvc_inst_id);
        descResponse.setService_type(srvc_type);
        descResponse.setService_uuid(srvc_uuid);
        descResponse.setChar_uuid(char_uuid);
        descResponse.setChar_inst_id(char_inst_id);
        descResponse.setDesc_uuid(desc_uuid);
        descResponse.setDesc_inst_id(desc_inst_id);

        String msg = descResponse.toJson();
        String res = buildMessage("vmiBT_gattDesc", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Stores newConnection in the pool under callbackID; handleSocketConnect,
     * handleServerStartListen and disconnectConnection look it up by that id.
     */
    public void attachConnectionCallback(int callbackID, BluetoothSocketThread newConnection) {
        sppManager.addConnection(callbackID, newConnection);
    }

    /**
     * Unlike the other send* methods, this throws instead of dropping the reply when either
     * listener or messageHandler is null, so callers must catch BluetoothLogException.
     */
    public void sendSocketConnectionState(int callbackID, String address, String uuid, int connectionStateFlag) throws BluetoothLogException {
        BTResponseSocketConnectionStateChanged socketConnState = new BTResponseSocketConnectionStateChanged();
        socketConnState.setMac_address(address);
        socketConnState.setCallback_id(callbackID);
        socketConnState.setConnect_state(connectionStateFlag);

        String strConnectionState = socketConnState.toJson();
        String res = buildMessage("vmiBT_socketConnectionStateChanged", strConnectionState);
        if (listener == null || messageHandler == null) {
            Log.e(logTag, "!! POTENTIAL : SPP might still be alive");
            throw new BluetoothLogException("SPP might still be alive");
        }

        messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
    }

    /**
     * value must be non-null; it is Base64-encoded without line breaks like read results and sent
     * as vmiBT_gattOnCharChanged with the device MAC.
     */
    public void sendCharChanged(int conn_id, String mac_address, byte[] value, int length, int service_inst_id, String service_uuid, int service_type, int char_inst_id, String char_uuid) {
        BTResponseGATTOnCharacteristicChanged charChangedResponse = new BTResponseGATTOnCharacteristicChanged();
        charChangedResponse.setConn_id(conn_id);
        charChangedResponse.setMac_address(mac_address);
        String encoded_value = Base64.encodeToString(value, 0, value.length, Base64.NO_WRAP);
        charChangedResponse.setEncoded_value(encoded_value);
        charChangedResponse.setLength(length);
        charChangedResponse.setService_inst_id(service_inst_id);
        charChangedResponse.setService_uuid(service_uuid);
        charChangedResponse.setService_type(service_type);
        charChangedResponse.setChar_inst_id(char_inst_id);
        charChangedResponse.setChar_uuid(char_uuid);

        String msg = charChangedResponse.toJson();
        String res = buildMessage("vmiBT_gattOnCharChanged", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Reports one device found by classic discovery, with its address, encoded name, class and
     * bond state.
     */
    public void sendDeviceFound(BluetoothDevice device) {
        BTResponseDeviceFound deviceInfo = new BTResponseDeviceFound();
        String name = device.getName();
        String encodedName = null;
        // Names are sent as Base64 of their UTF-8 bytes, so the peer gets the exact bytes; a null
        // or empty name leaves the name field null.
        if (name != null && name.length() != 0) {
            try {
                byte[] uncodedName = name.getBytes("UTF-8");
                encodedName = Base64.encodeToString(uncodedName, 0, uncodedName.length, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        deviceInfo.setMac_address(device.getAddress());
        deviceInfo.setName(encodedName);
        // The class's toString is parsed as hexadecimal and cast to int, so a string "1f00" gives
        // 7936.
        int bluetoothClass = (int) Long.parseLong(device.getBluetoothClass().toString(), 16);
        deviceInfo.setBluetooth_class(bluetoothClass);

        Log.d(logTag, "bond state of device " + device.getAddress() + " = " + device.getBondState());
        deviceInfo.setBond_state(device.getBondState());

        String msg = deviceInfo.toJson();
        String res = buildMessage("vmiBT_deviceFound", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * The name field is set only for a non-empty name; both bond states are BluetoothDevice BOND_*
     * ints passed through unchanged.
     */
    public void sendBondStateChanged(BluetoothDevice device, int bondState, int previousBondState) {
        // send message to indicate bond state is changed
        // params
        // target address
        // target name
        // change bond state to
        // change bond state from
        BTResponseBondStateChanged bondStateChanged = new BTResponseBondStateChanged();
        bondStateChanged.setMac_address(device.getAddress());
        String name = device.getName();
        String encodedName = null;
        if (name != null && name.length() != 0) {
            try {
                byte[] uncodedName = name.getBytes("UTF-8");
                encodedName = Base64.encodeToString(uncodedName, 0, uncodedName.length, Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            bondStateChanged.setName(encodedName);
        }
        bondStateChanged.setBond_state(bondState);
        bondStateChanged.setPrevious_bond_state(previousBondState);

        String msg = bondStateChanged.toJson();
        String res = buildMessage("vmiBT_bondStateChanged", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    public void disconnectDevice(String encodedMac) {
        // Each closed connection is taken out of the pool, so the loop ends. Every connection to
        // the address is closed, not just the first.
        while (true) {
            BluetoothSocketThread targetConn = sppManager.getConnectionByAddress(encodedMac);
            if (targetConn != null) {
                targetConn.closeStreams();
                sppManager.removeConnection(targetConn);
            } else {
                break;
            }
        }
    }

    // BTRequestGattConnect and BTResponseGATTConnectionStateChanged
    public void sendGattConnectionState(String macAddress, int clientIf, int connId, int status, int connState) {
        BTResponseGATTConnectionStateChanged gattConnState = new BTResponseGATTConnectionStateChanged();
        gattConnState.setMac_address(macAddress);
        gattConnState.setClient_if(clientIf);
        gattConnState.setConn_id(connId);
        gattConnState.setStatus(status);
        gattConnState.setConnect_state(connState);

        String msg = gattConnState.toJson();
        String res = buildMessage("vmiBT_gattConnectionStateChanged", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * advData may be null, in which case raw_bytes is left unset and only the address and RSSI are
     * sent.
     */
    public void sendLeDeviceFound(String address, int rssi, byte[] advData) {
        BTResponseLEDeviceFound leDevice = new BTResponseLEDeviceFound();
        leDevice.setMac_address(address);
        leDevice.setRssi(rssi);

        if(advData != null) {
            String encodedAdvData = Base64.encodeToString(advData, 0, advData.length, Base64.NO_WRAP);
            leDevice.setRaw_bytes(encodedAdvData);
        }

        String msg = leDevice.toJson();
        String res = buildMessage("vmiBT_leDeviceFound", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * adapterState becomes 2 only if the reply could be posted. The bonded-device list follows in
     * both cases, including vmiBT_notEnabled.
     */
    public void sendEnabledState(boolean enabled) {
        String res = "";
        if (enabled) {
            res = buildMessage("vmiBT_enabled", null);
        } else {
            res = buildMessage("vmiBT_notEnabled", null);
        }
        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
            adapterState = 2;
        }
        sendBondedDevices();
    }

    @Override
    public boolean handleMessage(int channel, String data) {
        // data is either a bare command (e.g. "vmiBT_enable"),
        // "<command>,<length>,<payload>", or "LOOPBACK"

        if (data == null) {
            Log.w(logTag, "empty message received");
            return false;
        }

        // Any message from another channel takes over mChannel, so replies go to the channel of
        // the most recent sender.
        if (-1 == mChannel || channel !=mChannel) {

            Log.d(logTag, "mChannel is invalid, correct it");

            mChannel = channel;
        }

        /**
         * LOOPBACK echoes the message back to the channel.
         */
        if (data.equals("LOOPBACK")) {
            // lastMessage is written here on the caller's thread, not through the queue, so the
            // delayed echo reads whatever is there when it runs.
            lastMessage = data;
            if (messageHandler != null) {
                // LOOPBACK is echoed after 1000 ms. Until onOpen has created messageHandler,
                // nothing is processed.
                messageHandler.sendCommandDelayed(CMD_LOOPBACK, 1000);
            }
        } else {
            // other situations
            if (messageHandler != null) {
                // The message travels with the post and the handler's thread sets lastMessage from
                // it, so each queued command runs once with its own data.
                messageHandler.sendCommandWithData(CMD_REPROCESS, data);
            }
        }
        // Returns true for every non-null message, including ones dropped because messageHandler
        // is still null.
        return true;
    }

    /**
     * Finds the remote device and hands the connection to sppManager.startClient, using the SPP
     * UUID when none is given. Returns false on every path, so the return value says nothing about
     * the outcome.
     */
    public boolean connectSocket(String macAddress, String uuidString, boolean useSecure, String spp_uuidString, int callbackID) {
        BluetoothDevice remoteDevice = null;
        try {
            // The default adapter is fetched again into the field before the enabled check,
            // replacing the one from the constructor.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Log.w(logTag, "Bluetooth not ready");
            } else {
                if (macAddress != null) {
                    remoteDevice = findRemoteDevice(mBluetoothAdapter, macAddress);
                }
                if (remoteDevice != null) {
                    // Discovery is cancelled before connecting, since an active inquiry slows
                    // connection setup.
                    mBluetoothAdapter.cancelDiscovery();
                    UUID targetUUID = null;
                    // An empty or null spp_uuid falls back to BluetoothSocketThread.SPP_UUID; a
                    // malformed one makes UUID.fromString throw IllegalArgumentException, which is
                    // caught, so no client starts.
                    if (spp_uuidString != null && spp_uuidString.length() != 0) {
                        targetUUID = UUID.fromString(spp_uuidString);
                    } else {
                        targetUUID = BluetoothSocketThread.SPP_UUID;
                    }
                    sppManager.startClient(callbackID, macAddress, uuidString, targetUUID, useSecure, remoteDevice);
                } else {
                    Log.e(logTag, "remote Bluetooth device doesn't exist");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same UUID rule as connectSocket, but it uses the current mBluetoothAdapter without fetching
     * it again, and passes macAddress, null from handleServerStartListen, on to startServer.
     * Returns false on every path.
     */
    public boolean startServerSocket(boolean useSecure, String spp_uuidString, int callbackID, String macAddress, String serviceName) {
        try {
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Log.e(logTag, "remote Bluetooth device doesn't exist");
            } else {
                mBluetoothAdapter.cancelDiscovery();
                UUID targetUUID = null;
                if (spp_uuidString != null && spp_uuidString.length() != 0) {
                    targetUUID = UUID.fromString(spp_uuidString);
                } else {
                    targetUUID = BluetoothSocketThread.SPP_UUID;
                }
                sppManager.startServer(callbackID, macAddress, targetUUID, useSecure, serviceName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Re-sends the current enabled state on every resume.
     */
    @Override
    public void onResume() {
        Log.d("VBT_CMD", "onResume");
        sendCurrentState();
    }

    /**
     * Sockets and GATT connections are torn down before the GATT service is unbound; then the
     * receiver is unregistered and mChannel goes back to -1. messageHandler is kept, and the next
     * onOpen replaces it.
     */
    @Override
    public void onClose(int channel) {
        Log.d("VBT_CMD", "onClose");
        destroyConnections();

        gattManager.unbindService(appContext);
        if (eventReceiver != null) {
            appContext.unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
        mChannel = -1;
    }

    /**
     * Reports the end of a discovery pass for conn_id as vmiBT_searchCompleted with its status.
     */
    public void sendSearchCompleted(int conn_id, int status) {
        BTResponseSearchCompleted searchResult = new BTResponseSearchCompleted();
        searchResult.setConn_id(conn_id);
        searchResult.setStatus(status);

        String msg = searchResult.toJson();
        String res = buildMessage("vmiBT_searchCompleted", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * adapterState goes to 0 only when the reply is posted; unlike sendEnabledState, no
     * bonded-device list follows.
     */
    public void sendDisabledState(boolean disableByUser) {
        String res = "";
        if (disableByUser) {
            res = buildMessage("vmiBT_disabled", null);
        } else {
            res = buildMessage("vmiBT_notDisabled", null);
        }
        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
            adapterState = 0;
        }
    }

    /**
     * state is the 0 or 1 value computed by handleGetState.
     */
    public void sendBtState(int state) {
        BTResponseBTState btState = new BTResponseBTState(state);
        String msg = btState.toJson();
        String res = buildMessage("vmiBT_btState", msg);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Reports the end of a reliable write for conn_id as vmiBT_gattOnReliableWrite with its
     * status.
     */
    public void sendReliableWriteResult(int conn_id, int status) {
        BTResponseGATTOnExecuteWrite rwResult = new BTResponseGATTOnExecuteWrite();
        rwResult.setConn_id(conn_id);
        rwResult.setStatus(status);

        String msg = rwResult.toJson();
        String res = buildMessage("vmiBT_gattOnReliableWrite", msg);
        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Takes the connection out of the pool and returns a weak reference to it.
     */
    public WeakReference<BluetoothSocketThread> removeConnection(int callbackID) {
        return sppManager.removeConnection(callbackID);
    }

    /**
     * The senders all put the command code under "CMD" in a Bundle; only sendCommandWithData also
     * sets obj, which carries the String for CMD_REPROCESS and CMD_SEND_TO_CHANNEL.
     */
    private class MessageHandler extends Handler {
        /**
         * Used for LOOPBACK with a 1000 ms delay; obj stays null.
         */
        private void sendCommandDelayed(Integer command, Integer millis) {
            Message msg = this.obtainMessage();

            Bundle bundle = new Bundle();
            bundle.putInt("CMD", command);

            msg.setData(bundle);
            sendMessageDelayed(msg, millis);
        }

        public void sendCommand(Integer command) {
            Message msg = this.obtainMessage();

            Bundle bundle = new Bundle();
            bundle.putInt("CMD", command);

            msg.setData(bundle);
            sendMessage(msg);
        }

        public void sendCommandWithData(Integer command, Object obj) {
            Message msg = this.obtainMessage();

            Bundle bundle = new Bundle();
            bundle.putInt("CMD", command);
            msg.setData(bundle);

            msg.obj = obj;

            sendMessage(msg);
        }

        /**
         * Bundle.getInt returns 0 for a missing key, which equals CMD_LOOPBACK, so a message
         * without "CMD" would trigger an echo; every sender in this class sets the key. Unknown
         * codes fall through to default and are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            int command = data.getInt("CMD");

            Log.d(logTag, "Message " + command + " has been received");

            switch (command) {
                case CMD_LOOPBACK:
                    sendTestMessage();

                    break;

                case CMD_REPROCESS:
                    lastMessage = (String) msg.obj;
                    processPendingCommand();

                    break;
                case CMD_SEND_TO_CHANNEL:
                    // CMD_SEND_TO_CHANNEL and CMD_REPROCESS carry a String in obj. CMD_LOOPBACK
                    // leaves obj null and echoes lastMessage.
                    sendToChannel((String)msg.obj);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sent bare as vmiBT_disStarted, with no payload.
     */
    public void sendDiscoveryStarted() {
        String res = buildMessage("vmiBT_disStarted", null);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Marks the connection as closed by the user and records its slot id before closeStreams is
     * called; unlike disconnectDevice, the entry is not removed from the pool here. An unknown id
     * is only logged.
     */
    public void disconnectConnection(int callbackID) {
        BluetoothSocketThread targetConn = sppManager.getConnection(callbackID);
        if (targetConn != null) {
            targetConn.setClosedByUser(true);
            targetConn.setSlotId(callbackID);
            targetConn.closeStreams();
        } else {
            Log.e(logTag, "connection of address " + callbackID + " does not exist");
        }
    }

    /**
     * Sent bare as vmiBT_disFinished, with no payload.
     */
    public void sendDiscoveryFinished() {
        String res = buildMessage("vmiBT_disFinished", null);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * One entry of the bonded-devices reply: the address and, for a non-empty name, its Base64
     * UTF-8 encoding; it has setters only.
     */
    public class BondedDevice {
        private String name;
        private String address;

        public void setName(String name) {
            this.name = name;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Sends every device the adapter reports as bonded, with address and encoded name, as one
     * vmiBT_bondState message.
     */
    public void sendBondedDevices() {
        Set<BluetoothDevice> deviceSet = mBluetoothAdapter.getBondedDevices();
        // BondedDevice keeps Object's identity equals, so each bonded device becomes its own entry
        // even if two have equal fields.
        Set<BondedDevice> bondedDevices = new CopyOnWriteArraySet<>();
        BTResponseBondedDevices responseBondedDevices = new BTResponseBondedDevices();
        for (BluetoothDevice item : deviceSet) {
            BondedDevice device = new BondedDevice();
            String encodedName = null;
            String name = item.getName();
            if (name != null && name.length() != 0) {
                try {
                    byte[] uncodedName = name.getBytes("UTF-8");
                    encodedName = Base64.encodeToString(uncodedName, 0, uncodedName.length, Base64.NO_WRAP);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                device.setName(encodedName);
            }
            device.setAddress(item.getAddress());
            bondedDevices.add(device);
        }

        responseBondedDevices.setBonded_devices(bondedDevices);

        String msg = responseBondedDevices.toJson();
        // The reply name is vmiBT_bondState, distinct from vmiBT_bondStateChanged sent by
        // sendBondStateChanged.
        String res = buildMessage("vmiBT_bondState", msg);

        Log.d(logTag, "response bonded devices : " + res);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Sent bare as vmiBT_leScanStarted, with no payload.
     */
    public void sendLeScanStarted() {
        String res = buildMessage("vmiBT_leScanStarted", null);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Sent bare as vmiBT_leScanFinished, with no payload.
     */
    public void sendLeScanFinished() {
        String res = buildMessage("vmiBT_leScanFinished", null);

        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

    /**
     * Unlike sendEnabledState, adapterState is updated even when the reply cannot be posted, and
     * no bonded-device list is sent; an adapter that is still turning on counts as disabled.
     */
    public void sendCurrentState() {
        String res;
        if (mBluetoothAdapter.isEnabled()) {
            res = buildMessage("vmiBT_enabled", null);
            adapterState = 2;
        }
        else {
            res = buildMessage("vmiBT_disabled", null);
            adapterState = 0;
        }
        if (messageHandler != null) {
            messageHandler.sendCommandWithData(CMD_SEND_TO_CHANNEL, res);
        }
    }

}
