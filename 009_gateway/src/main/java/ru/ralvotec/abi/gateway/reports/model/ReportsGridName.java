/*
 * Selects whose grid metadata getReportGridMetadata returns.
 */
package ru.ralvotec.abi.gateway.reports.model;

public enum ReportsGridName { 
	PublicResources, Settings, Tools
}
