package ru.ralvotec.abi.gateway.shared;

public class StimateCallbacksDemoModel {
}
