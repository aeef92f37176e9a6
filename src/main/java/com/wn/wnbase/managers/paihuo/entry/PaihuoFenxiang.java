/*
 * Mutable holder that the publish form fills field by field through setters before the request is
 * sent. Unlike the entry classes beside it, it is not Serializable, so it cannot go into an Intent
 * or Bundle as a Serializable extra.
 */
package com.wn.wnbase.managers.paihuo.entry;

import java.util.List;

/**
 * A new help request as the publish form fills it in before it is sent.
 */
public class PaihuoFenxiang {

    private String content;
    private String address;
    private String city;
    private String audioKey;
    private int audioDuration;
    /**
     * The int fields default to 0 until set, so 0 cannot be told apart from "not chosen".
     */
    private int distanceRange;
    private int timeRange;
    private int labelCode;
    private int payType;
    /**
     * Boxed Doubles stay null until set, so unboxing one into a double before it is set throws
     * NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private Double price;
    /**
     * Null until setImages is called.
     */
    private List<String> images;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAudioKey() {
        return audioKey;
    }

    public void setAudioKey(String audioKey) {
        this.audioKey = audioKey;
    }

    public int getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(int audioDuration) {
        this.audioDuration = audioDuration;
    }

    public int getDistanceRange() {
        return distanceRange;
    }

    public void setDistanceRange(int distanceRange) {
        this.distanceRange = distanceRange;
    }

    public int getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(int timeRange) {
        this.timeRange = timeRange;
    }

    public int getLabelCode() {
        return labelCode;
    }

    public void setLabelCode(int labelCode) {
        this.labelCode = labelCode;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public List<String> getImages() {
        // Returns the list that was stored, so changes a caller makes to it change this object
        // too.
        return images;
    }

    public void setImages(List<String> images) {
        // Keeps the caller's list itself rather than a copy, so later changes the caller makes to
        // that list show up here.
        this.images = images;
    }
}
