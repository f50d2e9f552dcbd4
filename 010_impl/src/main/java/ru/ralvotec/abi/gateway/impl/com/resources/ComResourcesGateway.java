/*
 * Reads the images of a resource set from the backend with the resources~GetImage handle request.
 * One method returns each image's bytes; the other sends the same request and returns only how
 * many entries the response's Images array holds.
 */
package ru.ralvotec.abi.gateway.impl.com.resources;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import ru.ralvotec.abi.gateway.impl.com.BaseComGatewayImpl;
import ru.ralvotec.abi.gateway.impl.com.annotations.DispatchGatewayRequiring;
import ru.ralvotec.abi.gateway.protocol.stiml.reader.StimateBinaryResponseObject;
import ru.ralvotec.abi.gateway.resorces.ResourcesGateway;

@Service
public class ComResourcesGateway extends BaseComGatewayImpl implements ResourcesGateway {

  @DispatchGatewayRequiring
  public byte[][] getRawImages(String configId, String setId) {
    Preconditions.checkNotNull(setId);
    // Images entries are mapped to their binary data in response order, one outer array element
    // per entry.
    List<byte[]> data = invokeHandleRequestRaw("resources~GetImage", "Handle", setId, "Index", -1, "bmp", 1).readBinary().result()
        .stream("Images").map(StimateBinaryResponseObject::data)
        .collect(Collectors.toList());
    return data.toArray(new byte[0][]);
  }

  @DispatchGatewayRequiring
  public int getImagesCount(String configId, String setId) {
    return invokeHandleRequestRaw("resources~GetImage", "Handle", setId, "Index", -1, "bmp", 1).readBinary().result()
        .array("Images").size();
  }

}
