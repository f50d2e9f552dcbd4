/*
 * Contract for staff data: a group's appointments, prior history and history parameters through
 * AppointmentContext, and object parameters by group, type and reference.
 */
package ru.ralvotec.abi.gateway.salary;

import ru.ralvotec.abi.gateway.core.model.ParamsMetadata;
import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.gateway.salary.model.AppointmentContext;

public interface StaffGateway
{
    RecordValue[] getAppointments(String groupId, String onlyActual);

    String getPriorHistory(AppointmentContext appointmentContext);

    AppointmentContext getRendHistoryParams(String objRef);

    ParamsMetadata getStaffObjectParams(String groupId, String objType, String objRef);
}
