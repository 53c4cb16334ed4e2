// Part of a stand-in for the shop's API server, which can't be had, for tests and the local start:
// the reservation modules of /api/reserve. One reservation takes one opening slot (day, time) of
// one staff member. ShopApiServer calls it under its own lock.
package com.cyteto.stub;

import static com.cyteto.stub.ShopApiServer.data;
import static com.cyteto.stub.ShopApiServer.enc;
import static com.cyteto.stub.ShopApiServer.status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ShopReserve {

    private static final class Booking {
        String number;
        String token;
        String day;
        String time;
        JSONObject staff;
        JSONObject menu;
        List<JSONObject> options;
    }

    private final JSONArray categories;
    private final JSONArray options;
    private final JSONArray staff;
    private final List<String> times = new ArrayList<>();
    private final int closedWeekday;
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private int bookingCount;

    ShopReserve(JSONObject seed) throws JSONException {
        categories = seed.getJSONArray("menu_categories");
        options = seed.getJSONArray("options");
        staff = seed.getJSONArray("staff");
        JSONArray opening = seed.getJSONArray("opening_times");
        for (int i = 0; i < opening.length(); i++) {
            times.add(opening.getString(i));
        }
        closedWeekday = seed.getInt("closed_weekday");
    }

    /** The answer of an /api/reserve module, or null for an unknown one. */
    JSONObject handle(String module, Map<String, String> q, boolean knownDevice) throws JSONException {
        String token = q.get("device_token");
        switch (module) {
            case "menus":
                return data(menus());
            case "options":
                return data(new JSONObject().put("options", options));
            case "calendar":
                return data(calendar(q.get("month"), staffOf(q.get("staff_id"))));
            case "times":
                return data(times(day(q.get("day")), staffOf(q.get("staff_id"))));
            case "staffs":
                return data(staffs(day(q.get("day")), q.get("time")));
            case "confirm": {
                String why = refusal(q, knownDevice);
                return data(new JSONObject().put("register", why == null ? "1" : "0")
                        .put("message", why == null ? "この内容で予約できます" : why));
            }
            case "reservation":
                return data(reserve(q, knownDevice, token));
            case "cancel": {
                Booking b = bookings.get(q.get("reservation_number"));
                boolean owner = b != null && b.token.equals(token);
                if (owner) {
                    bookings.remove(b.number);
                }
                return status(owner ? "ok" : "ng");
            }
            case "list":
                return data(list(token, q.get("reservation_number")));
            default:
                return null;
        }
    }

    // ---- look-ups ----

    private static JSONObject byId(JSONArray items, String id) throws JSONException {
        for (int i = 0; id != null && i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals(id)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject menu(String id) throws JSONException {
        for (int i = 0; i < categories.length(); i++) {
            JSONObject found = byId(categories.getJSONObject(i).getJSONArray("menus"), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The chosen options in order, or null when one of the ids is unknown. */
    private List<JSONObject> chosenOptions(String ids) throws JSONException {
        List<JSONObject> chosen = new ArrayList<>();
        for (String id : (ids == null ? "" : ids).split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            JSONObject option = byId(options, id.trim());
            if (option == null) {
                return null;
            }
            chosen.add(option);
        }
        return chosen;
    }

    /** The staff a request is about: the one named, else all. */
    private List<String> staffOf(String staffId) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < staff.length(); i++) {
            String id = staff.getJSONObject(i).getString("id");
            if (staffId == null || staffId.isEmpty() || byId(staff, staffId) == null || id.equals(staffId)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static LocalDate day(String text) {
        try {
            return text == null ? null : LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    // ---- availability ----

    /** A slot is open on a working day, at an opening time, after now. */
    private boolean open(LocalDate day, String time) {
        if (day == null || !times.contains(time) || day.getDayOfWeek().getValue() % 7 == closedWeekday) {
            return false;
        }
        return LocalDateTime.of(day, LocalTime.parse(time)).isAfter(LocalDateTime.now());
    }

    private boolean booked(LocalDate day, String time, String staffId) throws JSONException {
        for (Booking b : bookings.values()) {
            if (b.day.equals(day.toString()) && b.time.equals(time) && b.staff.getString("id").equals(staffId)) {
                return true;
            }
        }
        return false;
    }

    /** 0 closed or past, 1 free, 2 some of the staff booked, 3 all of them booked. */
    private int slotStatus(LocalDate day, String time, List<String> staffIds) throws JSONException {
        if (!open(day, time)) {
            return 0;
        }
        int taken = 0;
        for (String id : staffIds) {
            if (booked(day, time, id)) {
                taken++;
            }
        }
        return taken == 0 ? 1 : taken == staffIds.size() ? 3 : 2;
    }

    /** 0 no open slot, 1 every open slot free, 3 every open slot full, else 2. */
    private int dayStatus(LocalDate day, List<String> staffIds) throws JSONException {
        int openSlots = 0;
        int free = 0;
        int full = 0;
        for (String time : times) {
            int s = slotStatus(day, time, staffIds);
            if (s != 0) {
                openSlots++;
                free += s == 1 ? 1 : 0;
                full += s == 3 ? 1 : 0;
            }
        }
        return openSlots == 0 ? 0 : free == openSlots ? 1 : full == openSlots ? 3 : 2;
    }

    // ---- modules ----

    /** Category id, name and note are encoded; the menu rows go raw, as the app reads them. */
    private JSONArray menus() throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            out.put(new JSONObject()
                    .put("id", enc(c.getString("id")))
                    .put("name", enc(c.getString("name")))
                    .put("note", enc(c.getString("note")))
                    .put("menus", c.getJSONArray("menus")));
        }
        return out;
    }

    /** Whole weeks from Sunday to Saturday around the month (yyyy-MM, default this month). */
    private JSONArray calendar(String month, List<String> staffIds) throws JSONException {
        JSONArray out = new JSONArray();
        YearMonth ym;
        try {
            ym = month == null || month.isEmpty() ? YearMonth.now() : YearMonth.parse(month);
        } catch (DateTimeParseException e) {
            return out;
        }
        LocalDate first = ym.atDay(1);
        LocalDate last = ym.atEndOfMonth();
        LocalDate day = first.minusDays(first.getDayOfWeek().getValue() % 7);
        LocalDate end = last.plusDays(6 - last.getDayOfWeek().getValue() % 7);
        LocalDate today = LocalDate.now();
        for (; !day.isAfter(end); day = day.plusDays(1)) {
            String type = day.isBefore(first) ? "prev" : day.isAfter(last) ? "next" : "current";
            out.put(new JSONObject()
                    .put("day", enc(day.toString()))
                    .put("w", enc(String.valueOf(day.getDayOfWeek().getValue() % 7)))
                    .put("type", enc(type))
                    .put("today", enc(day.equals(today) ? "1" : "0"))
                    .put("status", enc(String.valueOf(dayStatus(day, staffIds)))));
        }
        return out;
    }

    private JSONArray times(LocalDate day, List<String> staffIds) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; day != null && i < times.size(); i++) {
            out.put(new JSONObject()
                    .put("time", enc(times.get(i)))
                    .put("status", enc(String.valueOf(slotStatus(day, times.get(i), staffIds)))));
        }
        return out;
    }

    /** Every staff member; 3 when a given day and time can't be booked with them, else 1. */
    private JSONArray staffs(LocalDate day, String time) throws JSONException {
        JSONArray out = new JSONArray();
        boolean slotGiven = day != null && time != null && !time.isEmpty();
        for (int i = 0; i < staff.length(); i++) {
            JSONObject s = staff.getJSONObject(i);
            boolean free = !slotGiven || (open(day, time) && !booked(day, time, s.getString("id")));
            out.put(new JSONObject()
                    .put("id", enc(s.getString("id")))
                    .put("name", enc(s.getString("name")))
                    .put("note", enc(s.optString("note", "")))
                    .put("status", enc(free ? "1" : "3")));
        }
        return out;
    }

    /** Why the requested reservation can't be made, or null when it can. */
    private String refusal(Map<String, String> q, boolean knownDevice) throws JSONException {
        JSONObject menu = menu(q.get("menu_id"));
        LocalDate day = day(q.get("day"));
        String time = q.get("time");
        if (!knownDevice) {
            return "端末が登録されていないため予約できません";
        } else if (menu == null || !"1".equals(menu.optString("status"))) {
            return "選択されたメニューは予約できません";
        } else if (chosenOptions(q.get("option_ids")) == null) {
            return "選択されたオプションは予約できません";
        } else if (byId(staff, q.get("staff_id")) == null) {
            return "選択されたスタッフは予約できません";
        } else if (day == null || !times.contains(time)) {
            return "予約日時が正しくありません";
        } else if (!open(day, time)) {
            return "この日時は予約を受け付けていません";
        } else if (booked(day, time, q.get("staff_id"))) {
            return "この日時はすでに予約が入っています";
        }
        return null;
    }

    /** Makes the reservation when it can; the answer's number is "" when it can't. */
    private JSONObject reserve(Map<String, String> q, boolean knownDevice, String token) throws JSONException {
        JSONObject menu = menu(q.get("menu_id"));
        List<JSONObject> chosen = chosenOptions(q.get("option_ids"));
        if (chosen == null) {
            chosen = new ArrayList<>();
        }
        String at = q.getOrDefault("day", "") + " " + q.getOrDefault("time", "");
        String number = "";
        if (refusal(q, knownDevice) == null) {
            Booking b = new Booking();
            b.number = number = String.format("R%05d", ++bookingCount);
            b.token = token;
            b.day = q.get("day");
            b.time = q.get("time");
            b.staff = byId(staff, q.get("staff_id"));
            b.menu = menu;
            b.options = chosen;
            bookings.put(number, b);
        }
        String noneId = options.getJSONObject(0).getString("id");
        int price = menu == null ? 0 : ShopApiServer.number(menu.getString("price"));
        int minutes = menu == null ? 0 : ShopApiServer.number(menu.getString("minutes"));
        JSONArray chosenOut = new JSONArray();
        for (JSONObject o : chosen) {
            if (!o.getString("id").equals(noneId)) {
                price += ShopApiServer.number(o.getString("price"));
                minutes += ShopApiServer.number(o.getString("minutes"));
            }
            chosenOut.put(new JSONObject().put("name", o.getString("name")).put("price", o.getString("price")));
        }
        return new JSONObject()
                .put("reserve_info", new JSONObject()
                        .put("reservation_number", number)
                        .put("reserved_at", at.trim())
                        .put("price", String.valueOf(price))
                        .put("minutes", String.valueOf(minutes)))
                .put("menu", new JSONObject()
                        .put("mname", menu == null ? "" : menu.getString("name"))
                        .put("price", menu == null ? "0" : menu.getString("price"))
                        .put("minutes", menu == null ? "0" : menu.getString("minutes")))
                .put("options", chosenOut);
    }

    /** The device's reservations, or only the one numbered. */
    private JSONArray list(String token, String number) throws JSONException {
        JSONArray out = new JSONArray();
        for (Booking b : bookings.values()) {
            if (!b.token.equals(token) || (number != null && !number.isEmpty() && !b.number.equals(number))) {
                continue;
            }
            JSONArray opts = new JSONArray();
            for (JSONObject o : b.options) {
                opts.put(new JSONObject().put("name", o.getString("name")).put("price", o.getString("price")));
            }
            out.put(new JSONObject()
                    .put("reservation_number", b.number)
                    .put("reserved_at", b.day + " " + b.time)
                    .put("staff", new JSONObject().put("name", b.staff.getString("name")))
                    .put("menu", new JSONObject().put("mname", b.menu.getString("name")).put("price", b.menu.getString("price")))
                    .put("options", opts));
        }
        return out;
    }
}
