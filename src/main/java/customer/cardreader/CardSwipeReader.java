/*
 * Drives a headset-jack card reader. Public commands such as enableSwipe, exchangeApdu and
 * batchExchangeApdu move the state from idle to waiting-for-device, check that a plug with a
 * microphone is present, and then hand a ReaderTask either to a worker thread or to a synchronous
 * read. The task reports back through CallbackHandler on the main looper, which turns each
 * ReaderTask event into a state reset and a PinOptions.Callback call, many of them made by
 * reflection. HeadsetReceiver watches plug and noisy-audio broadcasts, updates the shared
 * headsetConnected and noisy flags, and stops the running command on unplug. startCommand and
 * batchExchangeApdu act only from STATE_IDLE, so a call made while a command runs is ignored.
 */
package customer.cardreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

final class CardSwipeReader
{
    private static int TYPE_NONE = 0;
    static int TYPE_SERIAL = 1;
    static int TYPE_BLUETOOTH = 2;
    static int TYPE_AUDIO = 3;
    static int TYPE_USB = 4;
    private static int TYPE_UNKNOWN = 5;
    
    /**
     * Compared by isConnectionType; the type constants above are the values it is meant to hold.
     */
    private static int connectionType = TYPE_NONE;
    
    /**
     * Evaluated once at class initialisation, after connectionType has already been set to
     * TYPE_NONE just above, so neither check matches and the value is 17; startCommand uses it as
     * the swipe timeout.
     */
    private static final double defaultTimeout = isConnectionType(TYPE_USB) ? 30 : (isConnectionType(TYPE_AUDIO) ? 15 : 17);
    
    private Context context;
    private ReaderTask currentTask;
    private HeadsetReceiver headsetReceiver;
    /**
     * Created during field initialisation with this reader, so events can be posted as soon as the
     * constructor body runs.
     */
    private CallbackHandler handler = new CallbackHandler(this);
    private boolean deviceEnabled = false;
    private boolean headsetConnected = false;
    private boolean noisy = false;
    private boolean paused = false;
    private boolean stopped = false;
    private Thread workerThread;
    PinOptions.Callback callback;
    private int pendingCode = -1;
    private boolean inputLocked = false;
    private boolean ksnMode = false;
    /**
     * Gates the command entry points: startCommand and batchExchangeApdu act only in STATE_IDLE,
     * and dispatchCommand acts only in STATE_WAITING_FOR_DEVICE. Result handlers,
     * stopCurrentCommand and postIdleState return it to idle.
     */
    private PinOptions.State state = PinOptions.State.STATE_IDLE;
    
    /**
     * Registers the headset receiver right away, so plug broadcasts are tracked from construction
     * until release unregisters it. The context is kept for later registerReceiver calls.
     */
    public CardSwipeReader(Context context, PinOptions.Callback callback)
    {
        this.context = context;
        this.callback = callback;
        
        deviceEnabled = false;
        headsetConnected = false;
        noisy = false;
        ksnMode = false;
        
        registerHeadsetReceiver();
    }
    
    /**
     * Runs only when the state is STATE_WAITING_FOR_DEVICE and returns null otherwise. The
     * returned tag is non-null only for the synchronous reads below.
     */
    private Object dispatchCommand(CommandBuilder.CommandCode code, ReaderTask task)
    {
        Object tag = null;
        
        if (state == PinOptions.State.STATE_WAITING_FOR_DEVICE)
        {
            // With no task there is nothing to run, so the state goes back to idle and an
            // ErrorTask is posted to the main thread.
            if (task == null)
            {
                state = PinOptions.State.STATE_IDLE;
                handler.post(new ErrorTask(this));
            }
            else
            {
                // Re-registers the receiver in case release dropped it; if it is still registered,
                // the null check inside makes this a no-op.
                registerHeadsetReceiver();
                currentTask = task;
                state = PinOptions.State.STATE_RECORDING;
                
                // These three commands run on the calling thread after prepare, and their result
                // becomes the returned tag. The KSN is read this way only when ksnMode is set.
                if (code == CommandBuilder.CommandCode.GET_KSN_BY_COMMAND && ksnMode)
                {
                    currentTask.prepare();
                    tag = currentTask.readKsn();
                }
                else if (code == CommandBuilder.CommandCode.GET_DEVICE_INFO)
                {
                    currentTask.prepare();
                    tag = currentTask.readDeviceInfo();
                }
                else if (code == CommandBuilder.CommandCode.GET_BATTERY_VOLTAGE)
                {
                    currentTask.prepare();
                    tag = currentTask.readBatteryVoltage();
                }
                else
                {
                    // Every other command runs on its own thread; stopCurrentCommand later joins
                    // this thread.
                    workerThread = new Thread(currentTask);
                    workerThread.start();
                }
            }
        }
        
        return tag;
    }
    
    /**
     * Starts a single-payload command. data must be non-null, because callers compute length from
     * it before this runs.
     */
    private void startCommand(CommandBuilder.CommandCode code, String data, int length)
    {
        if (state == PinOptions.State.STATE_IDLE)
        {
            // The state moves to waiting, and a WaitingForDeviceTask is posted, before the plug
            // check. With no headset, postIdleState reverts the state and posts a CancelTask
            // behind it.
            setWaitingForDevice();
            
            if (!isHeadsetConnected())
            {
                postIdleState();
            }
            else
            {
                // ENABLE_SWIPE_WITH_RANDOM_NUMBER gets defaultTimeout, which is 17; every other
                // code routed here, such as EXCHANGE_APDU, gets 2.0.
                double timeout = code == CommandBuilder.CommandCode.ENABLE_SWIPE_WITH_RANDOM_NUMBER ? defaultTimeout : 2.0;
                dispatchCommand(code, new ReaderTask(handler, context, code, timeout, -1, data, length));
            }
        }
    }
    
    /**
     * Looks up the named method on the PinOptions.Callback interface by name and exact parameter
     * types, then calls it on callback with param. A lookup or call failure, or an exception
     * thrown inside the callback (printed first), ends in onError(-1, ...) instead. Types must
     * match the declared signature, e.g. boolean.class for onSetMasterKeyCompleted, where invoke
     * unboxes the autoboxed true.
     */
    private void invokeCallback(String methodName, Object param, Class<?>[] paramTypes)
    {
        Method method = null;
        try
        {
            method = PinOptions.Callback.class.getMethod(methodName, paramTypes);
        }
        catch (SecurityException | NoSuchMethodException e)
        {
            // Intentionally unhandled
        }
        
        if (method != null)
        {
            try
            {
                method.invoke(callback, param);
                return;
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                // Intentionally unhandled
            }
            catch (InvocationTargetException e)
            {
                e.getTargetException().printStackTrace();
            }
        }

        if (callback != null)
        {
            callback.onError(-1, "Failed to invoke callback");
        }
    }
    
    /**
     * Same reflective path as invokeCallback for no-argument callback methods, with the same
     * onError(-1, ...) fallback.
     */
    private void invokeVoidCallback(String methodName)
    {
        Method method = null;
        
        try
        {
            method = PinOptions.Callback.class.getMethod(methodName);
        }
        catch (SecurityException | NoSuchMethodException e)
        {
            // Intentionally unhandled
        }
        
        if (method != null)
        {
            try
            {
                method.invoke(callback);
                return;
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                // Intentionally unhandled
            }
            catch (InvocationTargetException e)
            {
                e.getTargetException().printStackTrace();
            }
        }

        if (callback != null)
        {
            callback.onError(-1, "Failed to invoke callback");
        }
    }
    
    /**
     * Static, so it reads the class-wide connectionType rather than any per-reader state.
     */
    static boolean isConnectionType(int typeToCheck)
    {
        return connectionType == typeToCheck;
    }
    
    /**
     * Goes through stopCurrentCommand, so the caller waits until any worker thread has finished.
     */
    final void cancel()
    {
        stopCurrentCommand();
    }
    
    /**
     * length counts two-character pairs, e.g. a 12-character swipeVersion gives 6.
     */
    final void enableSwipe(String swipeVersion)
    {
        startCommand(CommandBuilder.CommandCode.ENABLE_SWIPE_WITH_RANDOM_NUMBER, swipeVersion, swipeVersion.length() / 2);
    }
    
    /**
     * Follows the same idle, waiting and plug-check flow as startCommand, but passes the whole map
     * to the task with a fixed 2.0 timeout.
     */
    final void batchExchangeApdu(HashMap<Integer, String[]> commands)
    {
        CommandBuilder.CommandCode code = CommandBuilder.CommandCode.BATCH_EXCHANGE_APDU;
        
        if (state == PinOptions.State.STATE_IDLE)
        {
            setWaitingForDevice();
            
            if (!isHeadsetConnected())
            {
                postIdleState();
            }
            else
            {
                dispatchCommand(code, new ReaderTask(handler, context, code, 2.0, commands));
            }
        }
    }
    
    /**
     * Only a false-to-true change re-reads the jack, so the receiver later compares plug events
     * against the current state rather than a stale one. Disabling only clears the flag, which
     * stops DeviceReady and DeviceLost posts.
     */
    final void setEnabled(boolean enabled)
    {
        if (deviceEnabled != enabled && enabled)
        {
            headsetConnected = isHeadsetConnected();
        }
        
        deviceEnabled = enabled;
    }
    
    final PinOptions.State getState()
    {
        return state;
    }
    
    final void exchangeApdu(String command)
    {
        startCommand(CommandBuilder.CommandCode.EXCHANGE_APDU, command, command.length() / 2);
    }
    
    /**
     * Parses an exchange-data result map. cmdSetID must be present, since the cast unboxes it.
     * cmdSetID 0 forwards the data as bytes; 1 expects a two-character auth type followed by a
     * two-character data id, both parsed as decimal; any other value is dropped with no callback.
     */
    public final void handleReceivedData(HashMap<String, Object> decodeData)
    {
        // Resetting the state first leaves the reader idle on every exit path below, including the
        // error ones.
        state = PinOptions.State.STATE_IDLE;
        
        if (decodeData == null)
        {
            if (callback != null)
            {
                callback.onError(-10, "");
            }
            return;
        }
        
        int formatId = (int)decodeData.get("cmdSetID");
        String decryptedData = (String)decodeData.get("data");
        
        if (decryptedData == null)
        {
            if (callback != null)
            {
                callback.onError(-10, "");
            }
            return;
        }
        
        // The hex string is handed to HexCodec.hexToBytes, and the resulting array goes to
        // onExchangeDataReceived.
        if (formatId == 0)
        {
            invokeCallback("onExchangeDataReceived", HexCodec.hexToBytes(decryptedData), new Class[]{byte[].class});
            return;
        }
        
        if (formatId != 1)
        {
            return;
        }
        
        if (decryptedData.length() < 4)
        {
            if (callback != null)
            {
                callback.onError(-10, "");
            }
            return;
        }
        
        // Characters 2 and 3 must read 1; e.g. a prefix of 0101 gives data id 1 and auth type 1.
        int dataId = Integer.parseInt(decryptedData.substring(2, 4));
        if (dataId != 1)
        {
            if (callback != null)
            {
                callback.onError(-10, "");
            }
            return;
        }
        
        // Auth type 1 passes 20 characters (positions 4 to 23), so at least 24 are required. Auth
        // type 2 passes 16 characters (positions 4 to 19), needing at least 20. Any other auth
        // type returns without a callback.
        int authType = Integer.parseInt(decryptedData.substring(0, 2));
        if (authType != 1)
        {
            if (authType != 2)
            {
                return;
            }
            
            if (decryptedData.length() < 20)
            {
                if (callback != null)
                {
                    callback.onError(-10, "");
                }
                return;
            }
            
            invokeCallback("onReturnEPBFromViPOS", decryptedData.substring(4, 20), new Class[]{String.class});
            return;
        }
        
        if (decryptedData.length() < 24)
        {
            if (callback != null)
            {
                callback.onError(-10, "");
            }
            return;
        }
        
        invokeCallback("onReturnPinPadMappingFromViPOS", decryptedData.substring(4, 24), new Class[]{String.class});
    }
    
    /**
     * Resets to idle before reporting, so the callback may start a new command.
     */
    public final void handleApduResponse(String response)
    {
        state = PinOptions.State.STATE_IDLE;
        
        invokeCallback("onApduResponseReceived", response, new Class[]{String.class});
    }
    
    /**
     * Same order as handleApduResponse: idle first, then the map is passed to
     * onBatchApduResponseReceived.
     */
    public final void handleBatchApduResponse(HashMap<Integer, String> responses)
    {
        state = PinOptions.State.STATE_IDLE;
        
        invokeCallback("onBatchApduResponseReceived", responses, new Class[]{HashMap.class});
    }
    
    /**
     * Registering a null receiver returns the last sticky HEADSET_PLUG intent without registering
     * anything. The reader counts as connected only when both the state and microphone extras are
     * 1, so headphones without a microphone count as unplugged. While noisy is set, the result is
     * false without checking.
     */
    final boolean isHeadsetConnected()
    {
        boolean isConnected = false;
        
        if (!noisy)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            Intent headsetIntent = context.registerReceiver(null, filter);
            
            if (headsetIntent != null)
            {
                if (headsetIntent.getExtras().getInt("state") == 1 && headsetIntent.getExtras().getInt("microphone") == 1)
                {
                    isConnected = true;
                }
            }
        }
        
        return isConnected;
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered; that
     * is swallowed here. Nulling the field lets registerHeadsetReceiver register again later, as
     * dispatchCommand does.
     */
    final void release()
    {
        if (headsetReceiver != null)
        {
            try
            {
                context.unregisterReceiver(headsetReceiver);
            }
            catch (IllegalArgumentException e)
            {
                // Intentionally unhandled
            }
            
            headsetReceiver = null;
        }
        
        stopCurrentCommand();
        
        System.gc();
    }
    
    /**
     * Sends the three encrypted-data values to onEncryptDataCompleted through reflection, with the
     * same onError(-1, ...) fallback as invokeCallback.
     */
    public final void handleEncryptedData(HashMap<String, String> encryptedData)
    {
        state = PinOptions.State.STATE_IDLE;
        
        String[] params = new String[]
        {
            encryptedData.get("ksn"),
            encryptedData.get("encWorkingKey"),
            encryptedData.get("encData")
        };
        
        Class<?>[] paramTypes = new Class[]
        {
            String.class,
            String.class,
            String.class
        };
        
        Method method = null;
        try
        {
            method = PinOptions.Callback.class.getMethod("onEncryptDataCompleted", paramTypes);
        }
        catch (SecurityException | NoSuchMethodException e)
        {
            // Intentionally unhandled
        }
        
        if (method != null)
        {
            try
            {
                // A String[] is also an Object[], so invoke takes it as the whole argument list
                // and the three strings fill the three String parameters. A key missing from the
                // map becomes a null argument.
                method.invoke(callback, params);
                return;
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
                // Intentionally unhandled
            }
            catch (InvocationTargetException e)
            {
                e.getTargetException().printStackTrace();
            }
        }

        if (callback != null)
        {
            callback.onError(-1, "Failed to invoke callback");
        }
    }
    
    /**
     * Broadcast callbacks arrive on the main thread, so a stop here blocks that thread until the
     * worker ends.
     */
    final class HeadsetReceiver extends BroadcastReceiver
    {
        private CardSwipeReader owner;

        private HeadsetReceiver()
        {
            owner = CardSwipeReader.this;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // noisy stays set until the next HEADSET_PLUG broadcast clears it. Until then
            // isHeadsetConnected reports false, so new commands fall back to idle.
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction()))
            {
                owner.noisy = true;
                owner.stopCurrentCommand();
            }
            
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG"))
            {
                owner.noisy = false;
                boolean isPlugged = (intent.getExtras().getInt("state") == 1) && (intent.getExtras().getInt("microphone") == 1);

                // Acts only on a change, so repeated broadcasts with the same plug state post
                // nothing.
                if (isPlugged != owner.headsetConnected)
                {
                    owner.headsetConnected = isPlugged;

                    if (isPlugged)
                    {
                        if (owner.deviceEnabled)
                        {
                            owner.handler.post(new DeviceReadyTask(owner));
                        }
                    }
                    else
                    {
                        // An unplug always stops the command, but DeviceLostTask is posted only
                        // while the reader is enabled.
                        if (owner.deviceEnabled)
                        {
                            owner.handler.post(new DeviceLostTask(owner));
                        }

                        owner.stopCurrentCommand();
                    }
                }
            }
        }
    }
    
    /**
     * Bound to the main looper, so every callback below runs on the main thread. The weak
     * reference stops queued messages from keeping the reader alive.
     */
    static final class CallbackHandler extends Handler
    {
        private WeakReference<CardSwipeReader> parentRef;

        CallbackHandler(CardSwipeReader instance)
        {
            super(Looper.getMainLooper());
            parentRef = new WeakReference<CardSwipeReader>(instance);
        }

        @Override
        public final void handleMessage(Message msg)
        {
            CardSwipeReader instance = parentRef.get();
            
            if (instance == null)
            {
                return;
            }
            
            // Only what == 2 carries ReaderTask events; other messages go straight to
            // super.handleMessage.
            if (msg.what != 1)
            {
                if (msg.what == 2)
                {
                    // Events arriving when no task has ever been set are dropped, and this return
                    // also skips super.handleMessage.
                    if (instance.currentTask == null)
                    {
                        return;
                    }

                    // arg1 is used as an index into Event.values(), so the sender must encode the
                    // event by its position in that enum.
                    ReaderTask.Event eventType = ReaderTask.Event.values()[msg.arg1];
                    switch (eventType)
                    {
                        case FAIL_TO_START:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-2, (String)msg.obj);
                            }
                            break;
                        case ERROR:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-1, (String)msg.obj);
                            }
                            break;
                        case INTERRUPTED:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onInterrupted();
                            }
                            break;
                        case TIMEOUT:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onTimeout();
                            }
                            break;
                        case NO_DEVICES_DETECTED:
                            instance.postIdleState();
                            break;
                        case NO_KSN_DETECTED:
                        case DECODE_KSN_FAIL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-3, "");
                            }
                            break;
                        case NO_ACK_DETECTED:
                        case DECODE_ACK_FAIL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-9, "");
                            }
                            break;
                        case NO_EXCHANGE_DATA_RESPONSE_DETECTED:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-10, "");
                            }
                            break;
                        case NO_APDU_RESPONSE_DETECTED:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-10, "");
                            }
                            break;
                        case NO_ENCRYPTED_DATA_DETECTED:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-11, "");
                            }
                            break;
                        // Progress events such as this one, RECORDING_PIN, CARD_SWIPE_DETECTED and
                        // EPB_DETECTED leave the state unchanged, because the command is still
                        // running.
                        case RECORDING_CARD:
                            instance.invokeVoidCallback("onWaitingForCardSwipe");
                            break;
                        case RECORDING_PIN:
                            // arg2 of 1 is the only value that triggers onWaitingForPinEntry.
                            if (msg.arg2 == 1)
                            {
                                instance.invokeVoidCallback("onWaitingForPinEntry");
                            }
                            break;
                        case INVALID_INPUT_DATA:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-6, "");
                            }
                            break;
                        case FAIL_TO_START_CARD_SWIPE:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-7, "");
                            }
                            break;
                        case INVALID_WORKING_KEYS:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-6, "Invalid working key pair(s).");
                            }
                            break;
                        case WORKING_KEYS_RECEIVE_FAILED:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-7, "");
                            }
                            break;
                        case FAIL_TO_ENTER_PIN_ENTRY:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-8, "");
                            }
                            break;
                        case SET_MASTER_KEY_SUCC:
                            instance.state = PinOptions.State.STATE_IDLE;
                            instance.invokeCallback("onSetMasterKeyCompleted", true, new Class[]{boolean.class});
                            break;
                        case SET_MASTER_KEY_FAIL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            instance.invokeCallback("onSetMasterKeyCompleted", false, new Class[]{boolean.class});
                            break;
                        case CARD_SWIPE_DETECTED:
                            instance.invokeVoidCallback("onCardSwipeDetected");
                            break;
                        case PIN_ENTER_WITHOUT_PIN:
                        case DECODE_EPB_SUCCESS:
                            instance.state = PinOptions.State.STATE_IDLE;
                            instance.invokeCallback("onDecodeCompleted", (HashMap<String, String>)msg.obj, new Class[]{HashMap.class});
                            break;
                        // Resets to idle without calling any callback method.
                        case PIN_ENTRY_CANCEL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            break;
                        case EPB_DETECTED:
                            instance.invokeVoidCallback("onEPBDetected");
                            break;
                        // Both end the command silently, since dispatchCommand returns their
                        // values directly.
                        case DECODE_DEVICE_INFO_SUCCESS:
                        case DECODE_BATTERY_VOLTAGE_SUCCESS:
                            instance.state = PinOptions.State.STATE_IDLE;
                            break;
                        case DECODE_KSN_SUCCESS:
                            instance.state = PinOptions.State.STATE_IDLE;
                            // The KSN is only reported here when it was not read synchronously
                            if (!instance.ksnMode)
                            {
                                instance.invokeCallback("onGetKsnCompleted", (String)msg.obj, new Class[]{String.class});
                            }
                            break;
                        case DECODE_CARD_SUCCESS:
                        case DECODE_CARD_WITH_PIN_ENTRY_NOT_REQUIRED:
                            instance.state = PinOptions.State.STATE_IDLE;
                            instance.invokeCallback("onDecodeCompleted", (HashMap<String, String>)msg.obj, new Class[]{HashMap.class});
                            break;
                        case DECODE_PIN_SUCCESS:
                            // Maps the key code in arg2 and leaves the state as it is, so entry
                            // continues. For example, 13 gives KEY_ENTER, and codes outside 10 to
                            // 16 stay KEY_UNKNOWN. Code 14 returns at once, skipping both the
                            // callback and super.handleMessage.
                            PinOptions.PinKey key = PinOptions.PinKey.KEY_UNKNOWN;
                            
                            switch (msg.arg2)
                            {
                                case 10:
                                    key = PinOptions.PinKey.KEY_PIN;
                                    break;
                                case 11:
                                    key = PinOptions.PinKey.KEY_BACK;
                                    break;
                                case 12:
                                    key = PinOptions.PinKey.KEY_CANCEL;
                                    break;
                                case 13:
                                    key = PinOptions.PinKey.KEY_ENTER;
                                    break;
                                case 14:
                                    return;
                                case 15:
                                    key = PinOptions.PinKey.KEY_CLEAR;
                                    break;
                                case 16:
                                    key = PinOptions.PinKey.KEY_ENTER_WITHOUT_PIN;
                                    break;
                            }

                            instance.invokeCallback("onPinEntryDetected", key, new Class[]{PinOptions.PinKey.class});
                            break;
                        case DECODE_CARD_FAIL:
                        case DECODE_PIN_FAIL:
                        case DECODE_EPB_FAIL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            instance.invokeCallback("onDecodeError", (PinOptions.DecodeError)msg.obj, new Class[]{PinOptions.DecodeError.class});
                            break;
                        // These delegates set the state to idle themselves before reporting.
                        case DECODE_EXCHANGE_DATA_RESPONSE_SUCC:
                            instance.handleReceivedData((HashMap<String, Object>)msg.obj);
                            break;
                        case DECODE_EXCHANGE_DATA_RESPONSE_FAIL:
                        case DECODE_APDU_RESPONSE_FAIL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-10, "");
                            }
                            break;
                        case DECODE_APDU_RESPONSE_SUCC:
                            instance.handleApduResponse((String)msg.obj);
                            break;
                        case BATCH_EXCHANGE_APDU:
                            instance.handleBatchApduResponse((HashMap<Integer, String>)msg.obj);
                            break;
                        case DECODE_ENCRYPTED_DATA_SUCCESS:
                            instance.handleEncryptedData((HashMap<String, String>)msg.obj);
                            break;
                        case DECODE_ENCRYPTED_DATA_FAIL:
                            instance.state = PinOptions.State.STATE_IDLE;
                            if (instance.callback != null)
                            {
                                instance.callback.onError(-11, "");
                            }
                            break;
                    }
                }
            }
            // Reached for every message except the early returns above.
            super.handleMessage(msg);
        }
    }
    
    /**
     * The null check makes repeated calls harmless; the receiver listens for both plug changes and
     * audio-becoming-noisy.
     */
    private void registerHeadsetReceiver()
    {
        if (headsetReceiver == null)
        {
            headsetReceiver = new HeadsetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.HEADSET_PLUG");
            filter.addAction("android.media.AUDIO_BECOMING_NOISY");
            context.registerReceiver(headsetReceiver, filter);
        }
    }
    
    /**
     * Asks the task to stop, then joins the worker thread, so the caller blocks until run returns.
     * An interrupt during the wait is ignored. The state is forced to idle only after the wait, so
     * a new command cannot start while the old thread is alive.
     */
    private void stopCurrentCommand()
    {
        if (currentTask != null)
        {
            currentTask.stop();
        }
        
        try
        {
            if (workerThread != null && workerThread.isAlive())
            {
                workerThread.join();
            }
        }
        catch (InterruptedException e)
        {
            // Intentionally unhandled
        }
        
        state = PinOptions.State.STATE_IDLE;
    }
    
    /**
     * The WaitingForDeviceTask is queued on the main looper, so it runs after the current call
     * returns.
     */
    private void setWaitingForDevice()
    {
        state = PinOptions.State.STATE_WAITING_FOR_DEVICE;
        handler.post(new WaitingForDeviceTask(this));
    }
    
    /**
     * CancelTask is posted rather than run inline, so it reaches the callback on the main thread
     * after the caller returns.
     */
    private void postIdleState()
    {
        state = PinOptions.State.STATE_IDLE;
        handler.post(new CancelTask(this));
    }
}
