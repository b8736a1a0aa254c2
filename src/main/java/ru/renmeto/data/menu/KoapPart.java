package ru.renmeto.data.menu;

public class KoapPart {

    public String number;
    public String text;

    public KoapPart() {

    }

    public KoapPart(String number, String text) {
        this.number = number;
        this.text = text;
    }

}
