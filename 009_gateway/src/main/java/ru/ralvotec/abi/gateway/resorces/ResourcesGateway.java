package ru.ralvotec.abi.gateway.resorces;

/**
 * Image resources grouped by reference book and group id; each inner array of getRawImages is one
 * image.
 */
public interface ResourcesGateway {

	byte[][] getRawImages(String refBookName, String idGroup);
	int getImagesCount(String refBookName, String idGroup);

}
