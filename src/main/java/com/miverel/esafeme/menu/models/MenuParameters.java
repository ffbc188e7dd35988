/*
 * Builds menu and badge entries from the app-private file menu.xml, parsed once into a shared
 * instance by getInstance. getItemsBadge and getItemsMenu both route to getItems, which walks the
 * root's item children and turns each enabled one into an Item carrying a decoded image, coloured
 * texts, an Application, an Intention and a click value. Two top-level getters also read the
 * applications flag and the ptiName text.
 */
package com.miverel.esafeme.menu.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.miverel.esafeme.menu.R;
import com.miverel.esafeme.menu.utils.BitmapUtils;
import com.miverel.esafeme.menu.utils.JDOMParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.JDOMException;

public class MenuParameters extends JDOMParser {

    private static MenuParameters menuParameters;

    private MenuParameters() {
        // Singleton: use getInstance().
    }

    /**
     * Synchronized so only one instance is created and loaded; it stays cached after a failed
     * read, so the file is not read again.
     */
    public static synchronized MenuParameters getInstance(Context context) {
        if (menuParameters == null) {
            menuParameters = new MenuParameters();
            menuParameters.read(context);
        }
        return menuParameters;
    }

    public boolean read(Context context) {
        // The stream closes whether or not parsing throws; an IOException or JDOMException prints
        // its trace and returns false.
        try (FileInputStream fis = context.openFileInput("menu.xml")) {
            super.read(fis);
            return true;
        } catch (IOException | JDOMException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* GET APPLICATIONS */

    public boolean getApplications() {
        // False when there is no root; with a root, a missing applications child falls back to the
        // default true passed here.
        return getRootElement() != null && getValueBoolean(getRootElement().getChild("applications"), true);
    }

    /* GET PTI NAME */

    public String getPtiName() {
        // Empty string both when nothing was parsed and as the default for a missing ptiName
        // child.
        return getRootElement() != null ? getValueString(getRootElement().getChild("ptiName"), "") : "";
    }

    /* GET ITEMS BADGE */

    public List<Item> getItemsBadge(Context context) {
        // Only items with a badge child whose enable is "1" are returned; the layout with enable
        // directly under item is accepted for the menu only.
        return getItems(context, "badge");
    }

    /* GET ITEMS MENU */

    public List<Item> getItemsMenu(Context context) {
        // Includes items whose menu child is enabled and, for items with no menu child, items
        // enabled by their own top-level enable child.
        return getItems(context, "menu");
    }

    /**
     * type is the child name looked up in each item, and the two public callers pass "badge" or
     * "menu"; with no parsed root the result is an empty list.
     */
    private List<Item> getItems(Context context, String type) {

        List<Item> result = new ArrayList<>();

        if (getRootElement() == null) {
            return result;
        }

        // Only direct item children of the root are read, in document order, which becomes the
        // order of the returned list.
        List<Element> elements = getRootElement().getChildren("item");

        for (Element element : elements) {
            // An item carrying both badge and menu children can appear in both lists, each
            // governed by its own enable and click.
            if (element.getChild(type) != null) {
                // Only the exact text "1" enables the entry; "true", "0" or "1" with surrounding
                // spaces all skip it.
                if (element.getChild(type).getChild("enable") != null && element.getChild(type).getChild("enable").getText().equals("1")) {

                    // The image text is Base64 decoded and handed to BitmapUtils; text that is not
                    // valid Base64 makes Base64.decode throw IllegalArgumentException, which
                    // escapes getItems.
                    Drawable image = element.getChild("image") != null ? BitmapUtils.getDrawableFromBytes(context, Base64.decode(element.getChild("image").getText(), Base64.DEFAULT)) : null;

                    StringView title = null;

                    if (element.getChild("title") != null) {
                        title = new StringView();
                        title.setText(element.getChild("title").getText());
                        // Black from resources is set first so a title without a color attribute
                        // still has a colour; an attribute such as "#FF0000" replaces it, while a
                        // value Color.parseColor cannot read throws IllegalArgumentException.
                        title.setColor(ContextCompat.getColor(context, R.color.colorBlack));
                        if (element.getChild("title").getAttribute("color") != null) {
                            title.setColor(Color.parseColor(element.getChild("title").getAttribute("color").getValue()));
                        }
                    }

                    StringView descriptor = null;

                    if (element.getChild("descriptor") != null) {
                        descriptor = new StringView();
                        descriptor.setText(element.getChild("descriptor").getText());
                        descriptor.setColor(ContextCompat.getColor(context, R.color.colorBlack));
                        if (element.getChild("descriptor").getAttribute("color") != null) {
                            descriptor.setColor(Color.parseColor(element.getChild("descriptor").getAttribute("color").getValue()));
                        }
                    }

                    Application application = null;

                    // Each application field is set only when its child exists, so absent ones
                    // keep whatever a new Application starts with.
                    if (element.getChild("application") != null) {
                        application = new Application();
                        if (element.getChild("application").getChild("label") != null) {
                            application.setLabel(element.getChild("application").getChild("label").getText());
                        }
                        if (element.getChild("application").getChild("package") != null) {
                            application.setPackage(element.getChild("application").getChild("package").getText());
                        }
                        if (element.getChild("application").getChild("activity") != null) {
                            application.setActivity(element.getChild("application").getChild("activity").getText());
                        }
                        if (element.getChild("application").getChild("service") != null) {
                            application.setService(element.getChild("application").getChild("service").getText());
                        }
                        if (element.getChild("application").getChild("data") != null) {
                            application.setData(element.getChild("application").getChild("data").getText());
                        }
                    }

                    Intention intention = null;

                    // An intention element with neither action nor data child still yields a
                    // non-null Intention with neither set.
                    if (element.getChild("intention") != null) {
                        intention = new Intention();
                        if (element.getChild("intention").getChild("action") != null) {
                            intention.setAction(element.getChild("intention").getChild("action").getText());
                        }
                        if (element.getChild("intention").getChild("data") != null) {
                            intention.setData(element.getChild("intention").getChild("data").getText());
                        }
                    }

                    // The click value defaults to 1; a child text "2" gives 2, while "abc" fails
                    // parsing and is reset to 1 rather than dropping the item.
                    int click = 1;

                    if (element.getChild(type).getChild("click") != null) {
                        try {
                            // Integer.parseInt accepts no spaces or decimals, so " 2" or "2.0"
                            // also fall back to 1.
                            click = Integer.parseInt(element.getChild(type).getChild("click").getText());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            click = 1;
                        }
                    }

                    result.add(new Item(image, title, descriptor, application, intention, click));
                }
            } else {
                // The item has no type child: only for the menu is the layout with enable directly
                // under item accepted, and for the badge such items are left out.
                if (type.equals("menu")) {
                    if (element.getChild("enable") != null && element.getChild("enable").getText().equals("1")) {

                        // The image, texts, application and intention here are built the same way
                        // as in the branch above.
                        Drawable image = element.getChild("image") != null ? BitmapUtils.getDrawableFromBytes(context, Base64.decode(element.getChild("image").getText(), Base64.DEFAULT)) : null;

                        StringView title = null;

                        if (element.getChild("title") != null) {
                            title = new StringView();
                            title.setText(element.getChild("title").getText());
                            title.setColor(ContextCompat.getColor(context, R.color.colorBlack));
                            if (element.getChild("title").getAttribute("color") != null) {
                                title.setColor(Color.parseColor(element.getChild("title").getAttribute("color").getValue()));
                            }
                        }

                        StringView descriptor = null;

                        if (element.getChild("descriptor") != null) {
                            descriptor = new StringView();
                            descriptor.setText(element.getChild("descriptor").getText());
                            descriptor.setColor(ContextCompat.getColor(context, R.color.colorBlack));
                            if (element.getChild("descriptor").getAttribute("color") != null) {
                                descriptor.setColor(Color.parseColor(element.getChild("descriptor").getAttribute("color").getValue()));
                            }
                        }

                        Application application = null;

                        if (element.getChild("application") != null) {
                            application = new Application();
                            if (element.getChild("application").getChild("label") != null) {
                                application.setLabel(element.getChild("application").getChild("label").getText());
                            }
                            if (element.getChild("application").getChild("package") != null) {
                                application.setPackage(element.getChild("application").getChild("package").getText());
                            }
                            if (element.getChild("application").getChild("activity") != null) {
                                application.setActivity(element.getChild("application").getChild("activity").getText());
                            }
                            if (element.getChild("application").getChild("service") != null) {
                                application.setService(element.getChild("application").getChild("service").getText());
                            }
                            if (element.getChild("application").getChild("data") != null) {
                                application.setData(element.getChild("application").getChild("data").getText());
                            }
                        }

                        Intention intention = null;

                        if (element.getChild("intention") != null) {
                            intention = new Intention();
                            if (element.getChild("intention").getChild("action") != null) {
                                intention.setAction(element.getChild("intention").getChild("action").getText());
                            }
                            if (element.getChild("intention").getChild("data") != null) {
                                intention.setData(element.getChild("intention").getChild("data").getText());
                            }
                        }

                        // This layout has no click child: click stays 1 unless longClick is
                        // exactly "1", which sets it to 3.
                        int click = 1;

                        if (element.getChild("longClick") != null && element.getChild("longClick").getText().equals("1")) {
                            click = 3;
                        }

                        result.add(new Item(image, title, descriptor, application, intention, click));
                    }
                }
            }
        }

        // Items that are disabled or lack the needed children are absent, so the list may be empty
        // but is never null.
        return result;
    }

}
