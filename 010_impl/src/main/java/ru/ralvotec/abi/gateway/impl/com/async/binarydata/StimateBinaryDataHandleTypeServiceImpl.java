/*
 * Decides how binary data for a module and token pair is handled: two tokens of the "sign" module
 * map to base64 strings, and every other pair falls back to file handling. The table is filled
 * once in the constructor and only read afterwards.
 */
package ru.ralvotec.abi.gateway.impl.com.async.binarydata;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Service;

@Service
public class StimateBinaryDataHandleTypeServiceImpl implements StimateBinaryDataHandleTypeService{
    private static final String SIGN = "sign";
    private static final String SIGN_DIALOG = "SignDialog";
    private static final String CLIENT_SIGN_STREAM = "ClientSignStream";

    private final ConcurrentMap<ModuleTokenHolder, BinaryDataHandleType> handleTypesMap;

    public StimateBinaryDataHandleTypeServiceImpl() {
        handleTypesMap = new ConcurrentHashMap<>();
        handleTypesMap.put(new ModuleTokenHolder(SIGN, SIGN_DIALOG), BinaryDataHandleType.STRING_BASE64);
        handleTypesMap.put(new ModuleTokenHolder(SIGN, CLIENT_SIGN_STREAM), BinaryDataHandleType.STRING_BASE64);
    }

    @Override
    public BinaryDataHandleType getHandleType(String module, String token) {
        // Any pair missing from the table, such as module "sign" with some other token, yields
        // FILE.
        return handleTypesMap.getOrDefault(new ModuleTokenHolder(module, token), BinaryDataHandleType.FILE);
    }
}
