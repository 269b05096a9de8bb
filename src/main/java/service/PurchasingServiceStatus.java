package service;

/**
 * Connection status of a purchasing service. IapNotAvailableHandler has no service and answers
 * null.
 */
public class PurchasingServiceStatus {
}
