/*
 * Holds six TextView references, for name, sex, age, title, weight and height, behind plain
 * getters and setters. It keeps only the references and sets no text itself, so whatever fills a
 * view also decides what it shows.
 */
package factory;

import android.widget.TextView;

public class Homeinfo {
    private TextView name;
    private TextView sex;
    private TextView age;
    private TextView title;

    private TextView weight;
    private TextView height;

    public TextView getName() {
        return name;
    }

    public void setName(TextView name) {
        this.name = name;
    }

    public TextView getSex() {
        return sex;
    }

    public void setSex(TextView sex) {
        this.sex = sex;
    }

    public TextView getAge() {
        return age;
    }

    public void setAge(TextView age) {
        this.age = age;
    }

    public TextView getTitle() {
        return title;
    }
    public void setTitle(TextView title) {
        this.title = title;
    }

    public TextView getWeight() {
        return weight;
    }

    public void setWeight(TextView weight) {
        this.weight = weight;
    }

    public TextView getHeight() {
        return height;
    }

    public void setHeight(TextView height) {
        this.height = height;
    }
}
