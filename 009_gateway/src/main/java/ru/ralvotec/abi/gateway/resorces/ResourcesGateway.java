package ru.ralvotec.abi.gateway.resorces;

/**
 * Image resources grouped by configuration id and set id; each inner array of getRawImages is one
 * image.
 */
public interface ResourcesGateway {

	byte[][] getRawImages(String configId, String setId);
	int getImagesCount(String configId, String setId);

}
