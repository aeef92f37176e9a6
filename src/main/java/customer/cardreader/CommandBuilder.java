package customer.cardreader;

import customer.cardreader.model.PinEntryMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

final class CommandBuilder {
    private static final byte[] EMPTY = new byte[0];
    private static final int protocolId = DeviceQuirks.getProtocolId();
    private static final int timingClass = DeviceQuirks.getTimingClass();

    enum CommandCode {
        GET_DEVICE_INFO(0),
        GET_MCU_ID(1),
        GET_KSN_BY_COMMAND(2),
        ENABLE_SWIPE_WITH_WK(7),
        GET_BATTERY_VOLTAGE(9),
        ENABLE_SWIPE_BY_COMMAND(7),
        ENCRYPT_EXTERNAL_DATA(26),
        EXCHANGE_APDU(27),
        BATCH_EXCHANGE_APDU(33),
        ENABLE_SWIPE_WITH_RANDOM_NUMBER(28),
        ENABLE_SWIPE_WITH_PIN_BY_COMMAND(29),
        ENABLE_SWIPE_WITH_WK_AND_AMOUNT(30),
        PIN_ENTRY_BY_COMMAND(16),
        SET_ALLINPAY_MASTER_KEY(31),
        SEND_PIN_KEY_LOCATION(32),
        EXCHANGE_DATA(34),
        SET_KEY(35),
        GET_KSN(144),
        ENABLE_SWIPE(144),
        PIN_ENTRY(144),
        ENABLE_SWIPE_WITH_PIN(128);

        private final int code;

        private CommandCode(int code) {
            this.code = code;
        }

        final int getCode() {
            return this.code;
        }
    }

    private static byte[] buildSwipeWithWorkKeys(int mode, int count, String[] keys, String[] checkValues) {
        if (count <= 0 || keys != null && checkValues != null && keys.length == count && checkValues.length == count && keys.length == checkValues.length) {
            int length = 25 * count + 5;
            char[] command = new char[length];
            command[0] = (char) CommandCode.ENABLE_SWIPE_WITH_WK.getCode();
            command[1] = (char) (length - 2);
            command[2] = (char) mode;
            command[3] = 0;
            command[4] = (char) count;
            int offset = 5;

            for (int index = 0; index < count; ++index) {
                int position = offset + 1;
                command[offset] = (char) index;
                if (keys[index] == null || keys[index].length() == 0) {
                    return EMPTY;
                }

                byte[] keyBytes = TextEncoder.encode(keys[index]);
                char[] chars = hexToChars(new String(keyBytes));
                System.arraycopy(chars, 0, command, position, chars.length);
                position += chars.length;

                if (checkValues[index] == null || checkValues[index].length() == 0) {
                    return EMPTY;
                }

                byte[] checkBytes = TextEncoder.encode(checkValues[index]);
                chars = hexToChars(new String(checkBytes));
                System.arraycopy(chars, 0, command, position, chars.length);
                position += chars.length;

                offset = position;
            }

            return SignalEncoder.encodeFrame(command, 4000.0D, false, 16, protocolId, timingClass);
        } else {
            return EMPTY;
        }
    }

    private static byte[] buildSwipeWithKeysCommand(CommandCode code, int mode, String amount, int count, int keyLength, String[] keys, String[] checkValues) {
        if (count <= 0 || keys != null && checkValues != null && keys.length == count && checkValues.length == count && keys.length == checkValues.length) {
            int length = (keyLength + 1 + 8) * count + 6;
            if (code == CommandCode.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
                length += 4;
            }

            char[] command = new char[length];
            command[0] = (char) code.getCode();
            length -= 2;
            command[1] = (char) length;
            command[2] = (char) mode;
            int offset = 4;
            command[3] = 0;
            if (code == CommandCode.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
                // Amount as four BCD bytes; leading zero digits are sent as 0xF
                try {
                    double value = Double.parseDouble(amount);
                    String digits = new DecimalFormat("000000.00", new DecimalFormatSymbols(Locale.US)).format(value).replace(".", "");
                    if (digits.length() > 8) {
                        return EMPTY;
                    }
                    boolean leadingZero = true;
                    offset = 4;
                    for (int index = 0; index < 8; index += 2) {
                        int high = Integer.parseInt(digits.substring(index, index + 1));
                        int low = Integer.parseInt(digits.substring(index + 1, index + 2));
                        if (leadingZero) {
                            leadingZero = high == 0;
                            if (high == 0) {
                                high = 255;
                            }
                        }

                        if (leadingZero) {
                            leadingZero = low == 0;
                            low = low == 0 ? 255 : low;
                        }

                        command[offset] = (char) (high << 4 & 240 | low & 15);
                        ++offset;
                    }
                } catch (NumberFormatException e) {
                    return EMPTY;
                }
            }

            int countPosition = offset + 1;
            command[offset] = (char) keyLength;
            command[countPosition] = (char) count;
            int entryOffset = countPosition + 1;

            for (int index = 0; index < count; ++index) {
                int position = entryOffset + 1;
                command[entryOffset] = (char) index;
                if (keys[index] != null && keys[index].length() > 0) {
                    char[] chars = hexToChars(keys[index]);
                    System.arraycopy(chars, 0, command, position, chars.length);
                    position += chars.length;
                }

                if (checkValues[index] != null && checkValues[index].length() > 0) {
                    char[] chars = hexToChars(checkValues[index]);
                    System.arraycopy(chars, 0, command, position, chars.length);
                    position += chars.length;
                }

                entryOffset = position;
            }

            return SignalEncoder.encodeFrame(command, 4000.0D, false, 16, protocolId, timingClass);
        } else {
            return EMPTY;
        }
    }

    private static byte[] buildPayloadCommand(CommandCode code, int mode, String payload, int payloadLength, String countDigits, String headerDigits) {
        int length;
        if (code == CommandCode.EXCHANGE_APDU) {
            length = payloadLength + 6;
        } else if (code == CommandCode.BATCH_EXCHANGE_APDU) {
            length = payloadLength + 10;
        } else {
            length = payloadLength + 4;
        }

        int lengthField;
        if (payloadLength <= 255 && code != CommandCode.EXCHANGE_APDU && code != CommandCode.BATCH_EXCHANGE_APDU) {
            lengthField = length - 2;
        } else {
            lengthField = 255;
        }

        char[] command = new char[length];
        command[0] = (char) code.getCode();
        command[1] = (char) lengthField;
        command[2] = (char) mode;
        command[3] = 0;
        int offset;
        if (code == CommandCode.EXCHANGE_APDU) {
            command[4] = (char) (payloadLength >> 8 & 255);
            command[5] = (char) (payloadLength & 255);
            offset = 6;
        } else if (code == CommandCode.BATCH_EXCHANGE_APDU) {
            int totalLength = payloadLength + 8;
            command[4] = (char) (totalLength >> 8 & 255);
            command[5] = (char) (totalLength & 255);
            if (countDigits.length() != 2) {
                command[6] = 0;
            } else {
                int high = Integer.parseInt(countDigits.substring(0, 1));
                command[6] = (char) (Integer.parseInt(countDigits.substring(1, 2)) & 15 | high << 4 & 240);
            }

            offset = 7;
            // Digit pairs packed as BCD bytes
            for (int index = 0; index < headerDigits.length(); index += 2) {
                int high = Integer.parseInt(headerDigits.substring(index, index + 1));
                command[offset] = (char) (Integer.parseInt(headerDigits.substring(index + 1, index + 2)) & 15 | high << 4 & 240);
                ++offset;
            }
        } else {
            offset = 4;
        }

        if (payload != null && payload.length() > 0) {
            char[] chars = hexToChars(payload);
            System.arraycopy(chars, 0, command, offset, chars.length);
        }

        return SignalEncoder.encodeFrame(command, 4000.0D, false, 16, protocolId, timingClass);
    }

    static byte[] buildToneCommand(CommandCode code, boolean extendedMode) {
        SignalEncoder.PhaseMode phase = SignalEncoder.PhaseMode.IN_PHASE;
        byte[] tone;
        if (code == CommandCode.GET_KSN) {
            tone = SignalEncoder.encodeTone(0.2D, phase, extendedMode ? 3 : 2);
        } else if (code == CommandCode.ENABLE_SWIPE) {
            tone = SignalEncoder.encodeTone(0.2D, phase, extendedMode ? 9 : 5);
        } else {
            if (code != CommandCode.PIN_ENTRY) {
                return EMPTY;
            }
            tone = SignalEncoder.encodeTone(0.2D, phase, extendedMode ? 8 : 7);
        }
        return withPreamble(code, tone);
    }

    static byte[] buildExchangeDataCommand(CommandCode code, boolean extendedMode, int dataId, String data, int dataLength) {
        byte[] result;
        if (data != null && data.length() != 0) {
            int mode = extendedMode ? 1 : 0;
            if (code == CommandCode.EXCHANGE_DATA) {
                char[] command = new char[dataLength + 8];
                command[0] = (char) code.getCode();
                command[1] = '\u00ff';
                command[2] = (char) mode;
                command[3] = 0;
                int totalLength = dataLength + 2;
                command[4] = (char) (totalLength >> 8 & 255);
                command[5] = (char) (totalLength & 255);
                command[6] = (char) (dataId >> 8 & 255);
                command[7] = (char) (dataId & 255);
                if (data != null && data.length() > 0) {
                    char[] chars = hexToChars(data);
                    System.arraycopy(chars, 0, command, 8, chars.length);
                }
                result = withPreamble(code, SignalEncoder.encodeFrame(command, 4000.0D, false, 16, protocolId, timingClass));
            } else {
                result = EMPTY;
            }
        } else {
            result = EMPTY;
        }
        return result;
    }

    static byte[] buildPinEntryCommand(CommandCode code, boolean extendedMode, PinEntryMode pinMode) {
        int mode = extendedMode ? 1 : 0;
        return code == CommandCode.PIN_ENTRY_BY_COMMAND
                ? withPreamble(code,
                SignalEncoder.encodeFrame(pinMode == null ? new char[]{(char) code.getCode(), '\u0002', (char) mode, '\0'}
                        : new char[]{(char) code.getCode(), '\u0003', (char) mode, '\0', (char) pinMode.ordinal()}, 4000.0D, false, 16, protocolId, timingClass))
                : EMPTY;
    }

    static byte[] buildDataCommand(CommandCode code, boolean extendedMode, String payload, int payloadLength) {
        return payload != null && payload.length() != 0
                ? code != CommandCode.EXCHANGE_APDU && code != CommandCode.SET_KEY && code != CommandCode.SET_ALLINPAY_MASTER_KEY
                && code != CommandCode.ENABLE_SWIPE_WITH_RANDOM_NUMBER && code != CommandCode.ENCRYPT_EXTERNAL_DATA ? EMPTY
                : withPreamble(code, buildPayloadCommand(code, extendedMode ? 1 : 0, payload, payloadLength, "", "")) : EMPTY;
    }

    static byte[] buildSwipeCommand(CommandCode code, boolean extendedMode, String amount, int count, int keyLength, String[] keys, String[] checkValues) {
        int mode = extendedMode ? 1 : 0;
        byte[] command;
        if (code == CommandCode.ENABLE_SWIPE_WITH_WK) {
            command = buildSwipeWithWorkKeys(mode, count, keys, checkValues);
        } else if (code == CommandCode.ENABLE_SWIPE_WITH_PIN_BY_COMMAND) {
            command = buildSwipeWithKeysCommand(code, mode, "", count, keyLength, keys, checkValues);
        } else {
            if (code != CommandCode.ENABLE_SWIPE_WITH_WK_AND_AMOUNT) {
                return EMPTY;
            }
            command = buildSwipeWithKeysCommand(code, mode, amount, count, keyLength, keys, checkValues);
        }
        return withPreamble(code, command);
    }

    static byte[] buildBatchApduCommand(CommandCode code, boolean extendedMode, boolean addPreamble, String countDigits, String headerDigits, String payload, int payloadLength) {
        byte[] result;
        if (countDigits != null && countDigits.length() != 0 && headerDigits != null && headerDigits.length() != 0 && payload != null && payload.length() != 0) {
            if (code == CommandCode.BATCH_EXCHANGE_APDU) {
                result = buildPayloadCommand(code, extendedMode ? 1 : 0, payload, payloadLength, countDigits, headerDigits);
                if (addPreamble) {
                    result = withPreamble(code, result);
                }
            } else {
                result = EMPTY;
            }
        } else {
            result = EMPTY;
        }
        return result;
    }

    // Prepends a wake-up tone whose length depends on the command and the device
    private static byte[] withPreamble(CommandCode code, byte[] command) {
        if (!DeviceQuirks.zteN881E) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            double duration = 0.2D;

            try {
                if ((code == CommandCode.EXCHANGE_DATA || code == CommandCode.EXCHANGE_APDU || code == CommandCode.BATCH_EXCHANGE_APDU)
                        && !DeviceQuirks.needsDelayFix && !DeviceQuirks.needsSlowWrite) {
                    duration = 0.05D;
                }

                if (DeviceQuirks.needsSlowWrite) {
                    duration *= 1.5D;
                }

                stream.write(SignalEncoder.encodeTone(DeviceQuirks.isHtcS720t ? duration * 2.5D : duration, SignalEncoder.PhaseMode.IN_PHASE, 1));
                stream.write(command);
            } catch (IOException e) {
                return EMPTY;
            }

            command = stream.toByteArray();
        }
        return command;
    }

    // A trailing odd hex digit is ignored
    private static char[] hexToChars(String hex) {
        int length = hex.trim().length();
        if (length % 2 != 0) {
            --length;
        }

        char[] chars = new char[length / 2];
        for (int index = 0; index < length; index += 2) {
            chars[index / 2] = (char) ((Character.digit(hex.charAt(index), 16) << 4) + Character.digit(hex.charAt(index + 1), 16));
        }

        return chars;
    }

    static byte[] buildSimpleCommand(CommandCode code, boolean extendedMode) {
        int mode = extendedMode ? 1 : 0;
        byte[] command;
        if (code != CommandCode.GET_DEVICE_INFO && code != CommandCode.GET_BATTERY_VOLTAGE && code != CommandCode.GET_KSN_BY_COMMAND) {
            if (code != CommandCode.ENABLE_SWIPE_BY_COMMAND) {
                return EMPTY;
            }
            command = buildSwipeWithWorkKeys(mode, 0, null, null);
        } else {
            command = SignalEncoder.encodeFrame(new char[]{(char) code.getCode(), '\u0002', (char) mode, '\0'}, 4000.0D, false, 16, protocolId, timingClass);
        }
        return withPreamble(code, command);
    }
}
