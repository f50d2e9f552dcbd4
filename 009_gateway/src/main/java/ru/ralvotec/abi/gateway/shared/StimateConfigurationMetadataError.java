package ru.ralvotec.abi.gateway.shared;

/**
 * Thrown for errors in Stimate configuration metadata.
 */
public class StimateConfigurationMetadataError extends GatewayException {
		
	private static final long serialVersionUID = 1L;

	public StimateConfigurationMetadataError(String message) {
		super(message);
	}

	public StimateConfigurationMetadataError(Throwable cause) {
		super(cause);
	}

	public StimateConfigurationMetadataError(String message, Throwable cause) {
		super(message, cause);
	}
}
