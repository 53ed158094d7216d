package br.com.prilatix.fragment.KitchenGarden;

import br.com.prilatix.fragment.Garden.NotificationFragment;

/**
 * The kitchen garden's "Notificações" tab: the garden's notifications screen (same layout,
 * NotificationGardenAdapter and task), which lists the tasks of the kitchen garden in
 * KitchenGardenActivity.idKitchenGarden when it sits in that screen.
 */
public class NotificationKitchenGardenFragment extends NotificationFragment {
}
